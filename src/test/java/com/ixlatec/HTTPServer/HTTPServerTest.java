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
		private final File outside = new File("x.html");

		@Before
		public void makeFiles() throws IOException{
			image.getParentFile().mkdirs();
			Files.writeString(page.toPath(), PAGE);
			Files.write(image.toPath(), IMAGE);
			Files.writeString(outside.toPath(), PAGE);
		}

		@After
		public void deleteFiles(){
			// Folders go only when empty, so files that were there before stay.
			for(File file : new File[]{page, image, outside, image.getParentFile(), page.getParentFile()}){
				file.delete();
			}
		}

		@Test(timeout = 10000)
		public void servesFilesThroughMain() throws Exception{
			int port;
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
			server.setDaemon(true);
			server.start();

			assertEquals("HTTP/1.0 200 OK\nContent-Type:text/html\nServer:myserver\n\n" + PAGE, fetch(port, "/test-page.html"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:image/jpeg\nServer:myserver\n\n" + new String(IMAGE, StandardCharsets.ISO_8859_1), fetch(port, "/img/a.b.png"));
		}

		@Test
		public void headFollowsExtension(){
			ServerThread thread = new ServerThread(null);
			assertEquals("HTTP/1.0 200 OK\nContent-Type:text/html\nServer:myserver\n\n", thread.getHead("/a.html"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:image/jpeg\nServer:myserver\n\n", thread.getHead("/a.jpg"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:image/jpeg\nServer:myserver\n\n", thread.getHead("/a.gif"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:image/x-icon\nServer:myserver\n\n", thread.getHead("/favicon.ico"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:text/css\nServer:myserver\n\n", thread.getHead("/a.css"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:application/x-javascript\nServer:myserver\n\n", thread.getHead("/a.js"));
			assertEquals("HTTP/1.0 200 OK\nContent-Type:application/pdf\nServer:myserver\n\n", thread.getHead("/a.pdf"));
			assertNull(thread.getHead("/a.txt"));
			assertNull(thread.getHead("/html.d/README"));
		}

		@Test(timeout = 10000)
		public void outsidePathAndMissingFileGetNothing() throws Exception{
			for(String url : new String[]{"/../x.html", "/missing.html"}){
				try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
					Socket serverEnd = listener.accept()){
					ServerThread thread = new ServerThread(serverEnd);
					thread.start();
					client.getOutputStream().write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					thread.join();
					serverEnd.close();
					assertEquals(url, -1, client.getInputStream().read());
				}
			}
		}

		// Sends a request and reads the whole answer; retries until the server listens.
		private static String fetch(int port, String url) throws Exception{
			while(true){
				try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)){
					socket.getOutputStream().write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				}
				catch(IOException e){
					Thread.sleep(50);
				}
			}
		}
}
