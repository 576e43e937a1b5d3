/*
 * Marker annotation with no elements; it has default retention, so it cannot be read at runtime.
 */
package com.zentarix.client.utility;

public @interface ThreadSafe 
{
}
