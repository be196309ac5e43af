/*
 * Serves one HTTP connection per thread: run reads the request line character by character,
 * keeping the first word as the method and the second as the path. The path picks a response
 * header by its extension through getHead, is checked against the sources directory by
 * isInsideBase, and has its file read whole by getFileByte. The rest of the request is drained
 * until a read times out. Only then are the header and file body written, or a 404 is sent
 * instead.
 */
package com.ixlatec.HTTPServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

public class ServerThread extends Thread{
		Socket client;
		
		public ServerThread(Socket connectionSocket){
			client = connectionSocket;
		}
		
		//获取请求中的url
		public void run(){
			// The try-with-resources closes the socket on every exit, including the early returns
			// and the exception thrown after a 404.
			try(Socket socket = client){
				BufferedReader inFromClient = new BufferedReader(new InputStreamReader(client.getInputStream()));
				
				client.setSoTimeout(60);	//设置超时时间为60ms
				String method = "";	//存放请求报文中的方法（GET）
				String queryURL = "";	//存放访问文件路径
				char nextChar;
				// State 0 skips leading whitespace, 1 collects the method, 2 skips the gap and 3
				// collects the path. Cases 0 and 2 have no break, so the first non-space character
				// falls through and is handled by the next state.
				int state = 0;
				while(true){
					int readResult = inFromClient.read();
					if(readResult < 0)return;	//连接已关闭
					nextChar = (char)readResult;
					boolean isWhitespace = Character.isWhitespace(nextChar);
					switch(state){
						case 0:{
							if(isWhitespace){
								continue;
							}
							else{
								state = 1;
							}
						}
						case 1:{
							if(isWhitespace){
								state = 2;
								continue;
							}
							else{
								method += nextChar;
							}
							break;
						}
						case 2:{
							if(isWhitespace){
								continue;
							}
							else{
								state = 3;
							}
						}
						// Whitespace after the path falls through to default, so anything after
						// the second word, such as the protocol version, is left unread here.
						case 3:{
							if(isWhitespace){
								
							}
							else{
								queryURL += nextChar;
								continue;
							}
						}
						default:{
							String head = getHead(queryURL);
							OutputStream outFromServer = client.getOutputStream();
							
							byte[] data = null;
							// Reads stay here until one times out. Only then is the file loaded; an
							// unknown type, a path outside sources/ or a missing file gets a 404.
							do{
								try{
									if(inFromClient.read() < 0)return;
								} catch(InterruptedIOException e){
									String path = "sources" + queryURL;
									if(head == null || !isInsideBase("sources", path) || !new File(path).isFile()){
										outFromServer.write("HTTP/1.0 404 Not Found\nServer:myserver\n\n".getBytes("utf-8"));
										throw new FileNotFoundException(queryURL);
									}
									data = getFileByte(path);
								}
							} while(data == null);
							
							outFromServer.write(head.getBytes("utf-8"));
							outFromServer.write(data);
							outFromServer.close();
							return;
						}
					}
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
		}
		
		//根据文件扩展名生成响应头，未知类型返回null
		public String getHead(String queryURL){
			String filename = "";
			int index;
			
			// Example: "/img/a.b.png" gives filename "a.b.png" and type "png", while "/" gives ""
			// and "/index" gives "index", both of which match nothing and return null.
			index = queryURL.lastIndexOf("/");
			filename = queryURL.substring(index + 1);

			String[] filetypes = filename.split("\\.");
			String filetype = filetypes[filetypes.length - 1];

			if(filetype.equals("html")){
				return "HTTP/1.0 200 OK\nContent-Type:text/html\nServer:myserver\n\n";
			}
			else if(filetype.equals("jpg")){
				return "HTTP/1.0 200 OK\nContent-Type:image/jpeg\nServer:myserver\n\n";
			}
			else if(filetype.equals("gif")){
				return "HTTP/1.0 200 OK\nContent-Type:image/gif\nServer:myserver\n\n";
			}
			else if(filetype.equals("png")){
				return "HTTP/1.0 200 OK\nContent-Type:image/png\nServer:myserver\n\n";
			}
			else if(filetype.equals("ico")){
				return "HTTP/1.0 200 OK\nContent-Type:image/x-icon\nServer:myserver\n\n";
			}
			else if(filetype.equals("css")){
				return "HTTP/1.0 200 OK\nContent-Type:text/css\nServer:myserver\n\n";
			}
			else if(filetype.equals("js")){
				return "HTTP/1.0 200 OK\nContent-Type:application/x-javascript\nServer:myserver\n\n";
			}
			else if(filetype.equals("pdf")){
				return "HTTP/1.0 200 OK\nContent-Type:application/pdf\nServer:myserver\n\n";
			}
			else {
				return null;
			}
		}
		
		private static boolean isInsideBase(String base, String path) throws IOException{
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// Appending the separator means the target must lie strictly below base, so "sources"
			// itself or a sibling such as "sources2" fails, and ".." segments are resolved before
			// the comparison.
			return targetPath.startsWith(basePath + File.separator);
		}
		
		//读取请求的文件，并转换为二进制数组
		public byte[] getFileByte(String filename) throws IOException{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        File file = new File(filename);
	        FileInputStream fileInputStream = new FileInputStream(file);
	        // Copies the file in 1024-byte chunks, writing only the n bytes that each read
	        // returned.
	        byte[] b = new byte[1024];
	        int n;
	        while((n = fileInputStream.read(b)) != -1)
	        {
	            byteArrayOutputStream.write(b, 0, n);
	        }
	        fileInputStream.close();
	        byteArrayOutputStream.close();
	        return byteArrayOutputStream.toByteArray();
		}
}
