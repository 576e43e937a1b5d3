package com.zentarix.client.utility;

/**
 * Natural order of names with numbers: runs of digits compare by their value, so "Camera 2" comes
 * before "Camera 10". Other characters compare one by one.
 */
public final class StringWithNumbers
{
	private StringWithNumbers()
	{
	}

	public static int compare(String s1, String s2)
	{
		final int len1 = s1.length(), len2 = s2.length();
		int i1 = 0, i2 = 0;
		while (i1 < len1 && i2 < len2)
		{
			char c1 = s1.charAt(i1), c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2))
			{
				// Whole digit runs, leading zeros skipped: the longer run is the bigger number,
				// runs of one length compare digit by digit.
				int b1 = i1, b2 = i2;
				while (i1 < len1 && Character.isDigit(s1.charAt(i1)))
					i1++;
				while (i2 < len2 && Character.isDigit(s2.charAt(i2)))
					i2++;
				while (b1 < i1 - 1 && s1.charAt(b1) == '0')
					b1++;
				while (b2 < i2 - 1 && s2.charAt(b2) == '0')
					b2++;
				int res = (i1 - b1) - (i2 - b2);
				if (res == 0)
					res = s1.substring(b1, i1).compareTo(s2.substring(b2, i2));
				if (res != 0)
					return res;
			}
			else
			{
				if (c1 != c2)
					return c1 - c2;
				i1++;
				i2++;
			}
		}
		// The shorter name (a prefix of the other) comes first.
		return (len1 - i1) - (len2 - i2);
	}
}
