/*
 * Entry point of a small HTTP server that accepts connections forever and gives each one a
 * ServerThread.
 */
package com.ixlatec.HTTPServer;

import java.io.IOException;
import java.net.ServerSocket;

public class HTTPServer{
		// Listens on the port given first (8080 when none is given) and hands each
		// connection to its own ServerThread.
		public static void main(String[] args) throws IOException{
			int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
			ServerSocket serverSocket = new ServerSocket(port);
			// The loop has no exit, so main returns only by throwing.
			while(true){
				new ServerThread(serverSocket.accept()).start();
			}
		}
}
