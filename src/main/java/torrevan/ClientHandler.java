package torrevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The thread starts itself in the constructor and relays between the given client socket and a
 * second connection to HostIP:HostPort opened in run. Both directions run at the same time until
 * either side ends its stream; then both connections are closed. With ForwardBytes the bytes pass
 * on as they arrive, otherwise a line at a time once its line end arrives.
 */
public class ClientHandler extends Thread
{
	Socket s,s1;
	String HostIP;
	String HostPort;
	boolean ForwardBytes;

	public ClientHandler(Socket soc, String HostIP, String HostPort, boolean ForwardBytes) throws IOException
	{
		s = soc;
		this.HostIP = HostIP;
		this.HostPort = HostPort;
		this.ForwardBytes = ForwardBytes;

		start();
	}
	public void run()
	{
		try
		{
			s1 = new Socket(HostIP, Server.valueOf(HostPort));
			new Thread(() -> relay(s1, s)).start();
			relay(s, s1);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			close(s);
		}
	}
	// Copies from one socket to the other until either ends, then closes both.
	void relay(Socket from, Socket to)
	{
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int l;
			while ((l = in.read(buffer)) != -1)
			{
				if (ForwardBytes)
				{
					out.write(buffer, 0, l);
				}
				else
				{
					for (int i=0;i<l;i++)
					{
						line.write(buffer[i]);
						if (buffer[i] == '\n')
						{
							line.writeTo(out);
							line.reset();
						}
					}
				}
			}
			// What is left of a line when a side ends is passed on before the close.
			line.writeTo(out);
		}
		catch(IOException e)
		{
		}
		close(from);
		close(to);
	}
	static void close(Socket soc)
	{
		try
		{
			soc.close();
		}
		catch(IOException e)
		{
		}
	}
}
