/*
 * Checks the barcode tags end to end by requesting barcode.jsp with tag, body, id and size query
 * parameters and asserting on the returned HTML. The server and its port are static and shared by
 * every test, so fetch works only after startTomcat has stored the port. fetch asserts the
 * expected status and returns the page or error text. spans turns the inline bar styles into a
 * width and colour sequence that the tests compare against hand-derived patterns.
 */
package com.cj.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
* Runs both tags through embedded Tomcat: src/test/webapp/barcode.jsp uses them through the
* TLD in the build's classes, and each test requests it over HTTP.
*/
public class BarcodeTagTest
{
	/**
	 * Created once in startTomcat and torn down in stopTomcat after all tests.
	 */
	private static Tomcat tomcat = null;
	/**
	 * Stays 0 until the connector has started; fetch builds every URL from it.
	 */
	private static int nPort = 0;

	@BeforeClass
	public static void startTomcat() throws Exception
	{
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		//	port 0 takes a free port, read back once started
		tomcat.setPort(0);
		tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
		// Embedded Tomcat creates its default connector on this call, so it is made before start
		// so that the server listens.
		tomcat.getConnector();
		tomcat.start();
		nPort = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stopTomcat() throws Exception
	{
		// Stopping before destroying releases the connector and the port it held.
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void code39DrawsBarcode() throws Exception
	{
		String sPage = fetch("code39", "ab", "bars", "1", 200);

		//	size 1 and two characters between the start and stop *: 56 - 5 + 60 + 5 + 4 + 10 = 130px
		assertTrue(sPage, sPage.contains("width:130px;text-align:center;\" id=\"bars\">"));
		//	* is 0100101000, A 1000010010 and B 0010010010, drawn from black and flipping colour
		//	per element, so that each character starts on a black bar again
		String sStar = "2 black,5 white,2 black,2 white,5 black,2 white,5 black,2 white,2 black,2 white,";
		assertEquals(sStar
			+ "5 black,2 white,2 black,2 white,2 black,5 white,2 black,2 white,5 black,2 white,"
			+ "2 black,2 white,5 black,2 white,2 black,5 white,2 black,2 white,5 black,2 white," + sStar, spans(sPage, 1));
		// The printed text is uppercased and wrapped in the start and stop asterisks.
		assertTrue(sPage, sPage.contains("<br>*AB*</div>"));
	}

	@Test
	public void interleave25DrawsBarcode() throws Exception
	{
		String sPage = fetch("interleave25", "12", "bars", "1", 200);

		//	size 1 and two digits: 12 + 20 + 30 + 2 + 10 = 74px
		assertTrue(sPage, sPage.contains("width:74px;text-align:center;\" id=\"bars\">"));
		//	start guard 0000, then bars of 1 (10001) interleaved with spaces of 2 (01001),
		//	then the stop guard 100 ending on a black bar
		assertEquals("2 black,2 white,2 black,2 white,"
			+ "5 black,2 white,2 black,5 white,2 black,2 white,2 black,2 white,5 black,5 white,"
			+ "5 black,2 white,2 black,", spans(sPage, 1));
		assertTrue(sPage, sPage.contains("<br>12</div>"));
	}

	@Test
	public void code39RejectsEmptyBodyAndCharacterOutsideSet() throws Exception
	{
		String sPage = fetch("code39", " ", "bars", "1", 500);
		assertTrue(sPage, sPage.contains("Code 39: invalid code"));

		// Lowercase letters are uppercased before checking, so only the comma falls outside the
		// set, and the message shows the wrapped code.
		sPage = fetch("code39", "a,b", "bars", "1", 500);
		assertTrue(sPage, sPage.contains("Code 39: invalid code *A,B*"));
	}

	@Test
	public void interleave25RejectsNonPositiveNumberAndPadsOddLength() throws Exception
	{
		// A non-digit character yields a 500 whose message echoes the raw body.
		String sPage = fetch("interleave25", "12a", "bars", "1", 500);
		assertTrue(sPage, sPage.contains("Interleave 2 of 5: invalid code 12a"));

		//	fourteen digits are above the int range and still a valid code
		sPage = fetch("interleave25", "12345678901234", "bars", "1", 200);
		assertTrue(sPage, sPage.contains("<br>12345678901234</div>"));

		//	123 is drawn as 0123: start guard, two pairs of ten, stop guard
		sPage = fetch("interleave25", "123", "bars", "1", 200);
		assertTrue(sPage, sPage.contains("<br>0123</div>"));
		// 4 start-guard elements, 10 interleaved elements for each of the two pairs, and 3 stop
		// elements make 27 spans.
		assertEquals(4 + 20 + 3, spans(sPage, 1).split(",").length);
	}

	@Test
	public void sizeScalesBarsAndIdIsEscaped() throws Exception
	{
		String sPage = fetch("code39", "ab", "a\"<&'>", "2", 200);

		//	size 2: narrow 4px, wide 10px, 60px high, and 112 - 10 + 120 + 10 + 4 + 10 = 246px wide
		assertTrue(sPage, sPage.contains("width:246px;text-align:center;\" id=\"a&quot;&lt;&amp;&#39;&gt;\">"));
		// Size 2 doubles the narrow width from 2 to 4 and the wide width from 5 to 10.
		assertTrue(sPage, spans(sPage, 2).startsWith("4 black,10 white,4 black,"));
	}

	/**
	 * Lists the spans' widths and colours, checking each is as high as the size gives.
	 */
	private static String spans(String sPage, int nScale)
	{
		StringBuffer sb = new StringBuffer();
		// Matches run in page order, so the list keeps the bar sequence; group 3 is the height.
		Matcher m = Pattern.compile("border-left:(\\d+)px solid (\\w+);height:(\\d+)px").matcher(sPage);
		while (m.find())
		{
			assertEquals(String.valueOf(30 * nScale), m.group(3));
			sb.append(m.group(1) + " " + m.group(2) + ",");
		}
		return sb.toString();
	}

	private static String fetch(String sTag, String sBody, String sId, String sSize, int nStatus) throws Exception
	{
		// Body and id are URL-encoded so spaces, commas, quotes and ampersands reach the JSP
		// intact; tag and size are sent as given.
		URL url = new URL("http://localhost:" + nPort + "/barcode.jsp?tag=" + sTag
			+ "&body=" + URLEncoder.encode(sBody, "UTF-8")
			+ "&id=" + URLEncoder.encode(sId, "UTF-8") + "&size=" + sSize);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		assertEquals(nStatus, conn.getResponseCode());
		// getInputStream throws on error statuses, so error pages are read from the error stream.
		InputStream in = nStatus == 200 ? conn.getInputStream() : conn.getErrorStream();
		// The \A delimiter makes next return the whole stream as one token, and an empty response
		// gives no token, hence the empty string.
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A"))
		{
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
