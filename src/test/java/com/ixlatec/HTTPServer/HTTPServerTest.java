/*
 * Tests the server over loopback sockets. Before each test it writes an HTML page, an image, a
 * text file and an HTML file outside the served folder, and it deletes them afterwards. One test
 * runs main on a free port in a background thread and fetches files through it. Another checks the
 * header chosen for each extension. A third drives ServerThread directly on a single accepted
 * socket and expects a bare 404 for each bad request.
 */
package com.ixlatec.HTTPServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPServerTest{
		private static final String PAGE = "<p>hi</p>";
		private static final byte[] IMAGE = {(byte)0x89, 'P', 'N', 'G', 0, (byte)0xff};
		private final File page = new File("sources/test-page.html");
		private final File image = new File("sources/img/a.b.png");
		/**
		 * This file lies outside sources, so a request through /.. for it must be refused even
		 * though it exists.
		 */
		private final File outside = new File("x.html");
		/**
		 * The file exists, but .txt has no content type, so it still must get a 404.
		 */
		private final File text = new File("sources/test-page.txt");

		@Before
		public void makeFiles() throws IOException{
			image.getParentFile().mkdirs();
			Files.writeString(page.toPath(), PAGE);
			Files.write(image.toPath(), IMAGE);
			Files.writeString(outside.toPath(), PAGE);
			Files.writeString(text.toPath(), PAGE);
		}

		@After
		public void deleteFiles(){
			// Folders go only when empty, so files that were there before stay.
			for(File file : new File[]{page, image, outside, text, image.getParentFile(), page.getParentFile()}){
				// delete returns false instead of throwing, so a file that is already gone is
				// skipped.
				file.delete();
			}
		}

		@Test(timeout = 10000)
		public void servesFilesThroughMain() throws Exception{
			int port;
			// Port 0 asks for any free port; the socket is closed at once so main can bind that
			// port.
			try(ServerSocket free = new ServerSocket(0)){
				port = free.getLocalPort();
			}
			Thread server = new Thread(() -> {
				try{
					HTTPServer.main(new String[]{"" + port});
				}
				catch(IOException e){
					throw new UncheckedIOException(e);
				}
			});
			// A daemon thread, so the endless accept loop does not keep the JVM alive after the
			// tests.
			server.setDaemon(true);
			server.start();

			assertEquals(head("text/html") + PAGE, fetch(port, "/test-page.html"));
			// ISO_8859_1 maps each byte to one char, so the binary body is compared byte for byte.
			assertEquals(head("image/png") + new String(IMAGE, StandardCharsets.ISO_8859_1), fetch(port, "/img/a.b.png"));
		}

		@Test
		public void headFollowsExtension(){
			// getHead works here with a null socket.
			ServerThread thread = new ServerThread(null);
			assertEquals(head("text/html"), thread.getHead("/a.html"));
			assertEquals(head("image/jpeg"), thread.getHead("/a.jpg"));
			assertEquals(head("image/gif"), thread.getHead("/a.gif"));
			assertEquals(head("image/x-icon"), thread.getHead("/favicon.ico"));
			assertEquals(head("text/css"), thread.getHead("/a.css"));
			assertEquals(head("application/x-javascript"), thread.getHead("/a.js"));
			assertEquals(head("application/pdf"), thread.getHead("/a.pdf"));
			assertNull(thread.getHead("/a.txt"));
			assertNull(thread.getHead("/README"));
		}

		@Test(timeout = 10000)
		public void outsidePathMissingFileAndUnknownTypeGetNotFound() throws Exception{
			for(String url : new String[]{"/../x.html", "/missing.html", "/test-page.txt"}){
				try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
					Socket serverEnd = listener.accept()){
					new ServerThread(serverEnd).start();
					// Bounds the read, so a server that never closes the connection fails the test
					// instead of hanging.
					client.setSoTimeout(5000);
					send(client, url);
					// The whole answer: the 404 head, then the server closes the connection.
					assertEquals(url, "HTTP/1.0 404 Not Found\nServer:myserver\n\n", new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
				}
			}
		}

		private static String head(String type){
			return "HTTP/1.0 200 OK\nContent-Type:" + type + "\nServer:myserver\n\n";
		}

		private static void send(Socket socket, String url) throws IOException{
			// The empty CRLF line ends the request headers.
			socket.getOutputStream().write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		}

		// Sends a request and reads the whole answer; retries until the server listens.
		private static String fetch(int port, String url) throws Exception{
			// The connection is refused until main binds the port, and the test timeout stops the
			// loop if it never does.
			while(true){
				try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)){
					send(socket, url);
					return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				}
				catch(IOException e){
					Thread.sleep(50);
				}
			}
		}
}
