/*
 * Runs as its own thread, started by the constructor. It relays ';'-terminated commands from a
 * client socket to a fixed host on port 7101, answering the client with "RESP:0;" and a prompt.
 * Each loop pass polls the client, then the admin connection, with short sleeps. The loop ends on
 * a "LOGOUT;" command, end of stream or any exception, and then both connections are closed.
 */
package torrevan;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class response extends Thread 
{
	/**
	 * s is the client socket passed in; s1 is the admin connection opened in run.
	 */
	Socket s,s1;
	
	public response(Socket soc) throws IOException
	{		
	   s = soc;

	   start();
	}
	public void run() 
	{
	  try 
	   {
		PrintStream out=new PrintStream(s.getOutputStream());
		BufferedInputStream in = new BufferedInputStream(s.getInputStream());


		int l=-1;
		String message="";
		
		
		s1 = new Socket("ADMIN1", 7101);
		PrintStream out1=new PrintStream(s1.getOutputStream());
		BufferedInputStream in1 = new BufferedInputStream(s1.getInputStream());
		boolean Continue = true;
	   
		while(Continue)
		{
		  try
			{
				// available() counts the bytes that can be read without blocking, so the loop
				// below reads exactly that many.
				int availableData = in.available();

				Thread.yield();
				Thread.sleep(10);
				if (availableData > 0)
				{
					for (int i=0;i<availableData;i++)
					{
						int readInt = in.read();
						char charIn = (char)readInt;

						// NUL bytes are dropped from the command text.
						if (charIn != 0)
							message += charIn;
						// A command is passed on to the admin host when its ';' arrives.
						if (charIn==';')
						{
							out1.print(message);
							out.print("RESP:0;\r\nEnter command:");
							System.out.println(message);
							// The command is forwarded before this check, so the admin host still
							// receives "LOGOUT;".
							if (message.indexOf("LOGOUT;") != -1)
								Continue = false;
							message = "";
						}
					}
				}
				else
					if ((l=in.read()) != -1)
						if ((char)l==';')
						{
							// Reached only when nothing was buffered, so in.read blocked for this
							// byte. The print shows the numeric code, 59 for ';'.
							System.out.print(l);
							message += (char)l;
							out1.print(message);
							if (message.indexOf("LOGOUT;") != -1)
								Continue = false;
							message = "";
						}
						else
							message += (char)l;
					else
						break;

				availableData = in1.available();

				Thread.yield();
				Thread.sleep(10);
				if (availableData > 0)
				{
					for (int i=0;i<availableData;i++)
					{
						int readInt = in1.read();
						char charIn = (char)readInt;

						if (charIn != 0)
							message += charIn;
						// Sends the decimal code, so a ';' reaches the client as the text "59".
						if (charIn==';')
							out.print(readInt);
						System.out.println(readInt);

					  	// message is reset after every byte, so it holds only the current byte.
					  	// The check is true only when that byte is ';', which ends the loop.
					  	if(message.indexOf(";") != -1)
					  	{
					  		Continue = false;
					  	}
					  	message = "";
					}
				}
				else if (Continue)
					if ((l=in.read()) != -1)
						if ((char)l==';')
						{
							System.out.print(l);
							message += (char)l;
							out1.print(message);
						  	if(message.indexOf("LOGOUT;") != -1)
						  	{
						  		Continue = false;
						  	}
						  	message = "";
						}
						else
							message += (char)l;
					else
						break;

			}
			catch(Exception e)
			{
			  System.out.println(e.getMessage());
			  // Any failure inside the loop still falls through to the close calls below.
			  Continue = false;
			}
		}				
		out.close();
		in.close();
		s.close();
		out1.close();
		in1.close();
		s1.close();
		Thread.yield();
		}
		catch(Exception e)
		{
			 System.out.println(e.getMessage());
			 // Client socket cleanup after a failure outside the loop goes through
			 // ClientHandler.close.
			 ClientHandler.close(s);
		}
	}
}
