package standin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a new Wi-Fi camera (test code): the device the app's QR wizard sets up, which
 * can't be had here. It reads the wizard's QR code off the screen (zxing), a JSON array of user
 * id, Wi-Fi name, Wi-Fi password, camera name, phone address and time zone, and does what the app
 * expects of the camera: it reports to the app's own HTTP server (QrcodeHttpService, port 8080 at
 * the phone address) with status, its own address and an error code, and on success it joins the
 * account of that user id under the camera name (StandInServer.addServer). Its own address is the
 * stand-in's loopback address.
 */
public class StandInCamera {
	/** Port of the app's HTTP server that waits for the camera (QrcodeHttpService). */
	private static final int PHONE_PORT = 8080;

	/** What the QR code carries: user id, Wi-Fi name, password, camera name, phone address, time zone. */
	public final List<Object> data;

	private StandInCamera(List<Object> data) {
		this.data = data;
	}

	/** Reads the QR code from the pixels shown on the screen (ARGB, row after row). */
	@SuppressWarnings("unchecked")
	public static StandInCamera scan(int[] argb, int width, int height) throws Exception {
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
		String text = new QRCodeReader().decode(image,
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		return new StandInCamera((List<Object>) Json.parse(text));
	}

	/** Joins the Wi-Fi and the account, then tells the phone (status 1). Returns the new server id. */
	public String connect(StandInServer server) throws IOException {
		String id = server.addServer((String) data.get(0), (String) data.get(3), StandInServer.HOST);
		report(1, 0);
		return id;
	}

	/** Tells the phone that setting up failed with the given error (status 0). */
	public void fail(int error) throws IOException {
		report(0, error);
	}

	private void report(int status, int error) throws IOException {
		URL url = new URL("http://" + data.get(4) + ":" + PHONE_PORT + "/?status=" + status + "&ip="
				+ URLEncoder.encode(StandInServer.HOST, StandardCharsets.UTF_8) + "&error=" + error);
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		try {
			if (c.getResponseCode() != 200)
				throw new IOException("the phone answered " + c.getResponseCode());
		} finally {
			c.disconnect();
		}
	}
}
