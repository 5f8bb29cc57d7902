/*
 * Acts as a TCP front end: it reads key=value settings from a config file (the first argument,
 * else config.txt), optionally loads a list of allowed client addresses, then listens on
 * ListenPort forever. Each accepted connection whose address is on the list, or every connection
 * when AccessList is off, is passed to ClientHandler with the host, port and ForwardBytes
 * settings. The static fields are shared state that main fills from the config before the socket
 * is opened. writeLog appends to a daily log file and is used throughout, even before LogDirectory
 * is known.
 */
package torrevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Server {
	
	static String ListenPort = "80";
	static String HostIP = "";
	static String HostPort = "";
	static boolean ForwardBytes = false;
	static boolean AccessList = false;
	/**
	 * Sized to the number of non-empty lines in the access list file, and only allocated when
	 * AccessList is true.
	 */
	static String[] AccessListClients;
	/**
	 * An empty name means no writer has been opened yet; writeLog compares it with today's file
	 * name to decide when to reopen.
	 */
	static String LogFileName = "";
	static FileWriter LogFile;
	static String LogDirectory = "";
	static String AccessListFileName = "AccessList.txt";
	
	public static void main(String[] arg) throws Exception
	{
		String ConfigFileName;
		if (arg.length > 0)
		{
			ConfigFileName = arg[0];
		}
		else
		{
			ConfigFileName = "config.txt";
		}
		File config_file = new File(ConfigFileName);

		if ((config_file.exists()) && (config_file.canRead()))
		{
			try
			{
				FileReader config_file_reader = new FileReader(config_file);
				BufferedReader configReader = new BufferedReader(config_file_reader);
				String OneLine;
				while ((OneLine = configReader.readLine()) != null)
				{
					// Lines that are empty or lack '=' are skipped. With limit -1, split keeps an
					// empty value, so "HostPort=" gives ["HostPort",""]. Text after a second '='
					// is ignored: "a=b=c" gives Parameters[1] = "b".
					if ((OneLine.length() > 0) && (OneLine.indexOf("=") > -1))
					{
						String[] Parameters = OneLine.split("=", -1);
						System.out.println(Parameters[0] + "\t---> " + Parameters[1]);
						// LogDirectory is used as it stands at each call, so lines logged before
						// the LogDirectory entry go to a log file in the working directory.
						writeLog(Parameters[0] + "\t---> " + Parameters[1] + "\n");
						// Keys match case-insensitively but are not trimmed, so "ListenPort " with
						// a trailing space matches nothing. If a key repeats, the last value wins.
						if (Parameters[0].equalsIgnoreCase("ListenPort"))
						{
							ListenPort = Parameters[1];
						}
						if (Parameters[0].equalsIgnoreCase("HostAddress"))
						{
							HostIP = Parameters[1];
						}
						if (Parameters[0].equalsIgnoreCase("HostPort"))
						{
							HostPort = Parameters[1];
						}
						if (Parameters[0].equalsIgnoreCase("LogDirectory"))
						{
							LogDirectory = Parameters[1];
						}
						if (Parameters[0].equalsIgnoreCase("AccessListFileName"))
						{
							AccessListFileName = Parameters[1];
						}
						if (Parameters[0].equalsIgnoreCase("ForwardBytes"))
						{
							// Any value other than "false" in any case, including an empty one,
							// turns the option on.
							if (Parameters[1].equalsIgnoreCase("False"))
							{
								ForwardBytes = false;
							}
							else
							{
								ForwardBytes = true;
							}
						}
						if (Parameters[0].equalsIgnoreCase("AccessList"))
						{
							if (Parameters[1].equalsIgnoreCase("False"))
							{
								AccessList = false;
							}
							else
							{
								AccessList = true;
							}
						}
					}
				}
				configReader.close();
			}
			catch (FileNotFoundException e)
			{
				System.out.println("Error while opening configuration file  config.txt : " + e.getMessage());
				writeLog("Error while opening configuration file  config.txt : " + e.getMessage() + "\n");
				System.exit(1);
			}
			catch (IOException e)
			{
				System.out.println("Error while reading from configuration file  config.txt : " + e.getMessage());
				writeLog("Error while reading from configuration file  config.txt : " + e.getMessage() + "\n");
				System.exit(1);
			}
			// Runs only after the whole config has been read, so AccessListFileName may appear
			// before or after AccessList.
			if (AccessList)
			{
				File AL_file = new File(AccessListFileName);
				try
				{
					FileReader AL_file_reader = new FileReader(AL_file);
					BufferedReader AL_reader = new BufferedReader(AL_file_reader);
					String s;
					// The first pass counts non-empty lines to size the array, and the second pass
					// fills it. A line of only spaces still counts.
					int LineNo = 0;
					while ((s = AL_reader.readLine()) != null)
					{
						if (s.length() > 0)
						{
							LineNo++;
						}
					}
					AL_reader.close();
					
					AccessListClients = new String[LineNo];
					AL_file_reader = new FileReader(AL_file);
					AL_reader = new BufferedReader(AL_file_reader);
					LineNo = 0;
					while ((s = AL_reader.readLine()) != null)
					{
						if (s.length() > 0)
						{
							AccessListClients[LineNo] = s;
							LineNo++;
							System.out.println("Access List Element (" + LineNo + ") : " + s);
							writeLog("Access List Element (" + LineNo + ") : " + s + "\n");
						}
					}
					AL_reader.close();
				}
				catch (FileNotFoundException e)
				{
					System.out.println("Error while opening AccessList file  " + AccessListFileName +" : " + e.getMessage());
					writeLog("Error while opening AccessList file  " + AccessListFileName +"  : " + e.getMessage() + "\n");
					System.exit(1);
				}
				catch (IOException e)
				{
					System.out.println("Error while reading from AccessList file  " + AccessListFileName +"  : " + e.getMessage());
					writeLog("Error while reading from AccessList file  " + AccessListFileName +"  : " + e.getMessage() + "\n");
					System.exit(1);
				}
			}
		}
		else
		{
			System.out.println("\nError while opening configuration file : " + ConfigFileName + "\n");
			System.out.println("The configuration file should exist at the same path of the application with the name \"config.txt\", or its full path is passed as a parameter");
			System.out.println("The config file should contain the following parameters :\n");
			System.out.println("ListenPort=Number");
			System.out.println("HostAddress=IP/Hostname");
			System.out.println("HostPort=Number");
			System.out.println("ForwardBytes=True/False");
			System.out.println("AccessList=True/False");
			System.out.println("AccessListFileName=File contains trusted IPs with full path");
			System.out.println("LogDirectory=path to put daily log files (ending with \\ or /)");
			writeLog("Error while opening configuration file : config.txt\n");
			System.exit(1);
		}
		SimpleDateFormat date_time = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
		// For example, "7101" is parsed by valueOf as 7101.
		ServerSocket ss = new ServerSocket(valueOf(ListenPort));
		System.out.println(date_time.format(new Date()) + ": Listening on TCP port (" + ListenPort + ")");
		writeLog(date_time.format(new Date()) + ": Listening on TCP port (" + ListenPort + ")\n");
		while (true)
		{
			Socket connection = ss.accept();

			int flag = 0;
			String IP = connection.getInetAddress().toString().replaceAll("/", "");
			writeLog(date_time.format(new Date()) + ": Incoming connection from " + IP + "\n");
			if (AccessList)
			{
				int i;
				for (i = 0; i < AccessListClients.length; i++)
				{
					if (IP.equalsIgnoreCase(AccessListClients[i]))
					{
						writeLog(date_time.format(new Date()) + ": Client is authenticated, accepting connection...\n");
						break;
					}
				}
				// The index outlives the loop, so reaching the array length means no entry
				// matched. An empty list therefore rejects every client.
				if (i == AccessListClients.length)
				{
					writeLog(date_time.format(new Date()) + ": Client is not authenticated, rejecting connection...\n");
					connection.close();
					flag = 1;
				}
			}
			if (flag == 0)
			{
				try
				{
					// An exception thrown while creating the handler is printed, and the accept
					// loop goes on with the next client.
					new ClientHandler(connection, HostIP, HostPort, ForwardBytes);
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
			}
		}
	}
	/**
	 * The file name is rebuilt from today's date on each call, so the first write after midnight
	 * closes the old file and opens a new one. Append mode keeps entries from earlier runs on the
	 * same day, and each write is flushed at once.
	 */
	public static void writeLog(String LogText)
	{
		SimpleDateFormat date_time = new SimpleDateFormat("yyyyMMdd");
		String LocalFileName = LogDirectory + "Log_" + date_time.format(new Date()) + ".txt";
		try
		{
			if (!LogFileName.equalsIgnoreCase(LocalFileName))	// First time to write or need to change file name since day changed.
			{
				// Nothing is open yet on the first call, so there is nothing to close.
				if (!LogFileName.equalsIgnoreCase(""))
				{
					LogFile.close();
				}
				LogFileName = LocalFileName;
				LogFile = new FileWriter(LogFileName, true);
			}
			LogFile.write(LogText);
			LogFile.flush();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Error while opening log file  " + LogFileName + " : " + e.getMessage());
			// A log that cannot be opened or written ends the whole process.
			System.exit(1);
		}
		catch (IOException e)
		{
			System.out.println("Error while writing to log file  " + LogFileName + " : " + e.getMessage());
			System.exit(1);
		}
	}
	/**
	 * Builds the integer from right to left, weighting each digit by a power of ten and negating
	 * when the first character is '-'. Any other non-digit character, in either part, gives 0. For
	 * example, "-25": '5' adds 5, '2' adds 20, '-' is skipped, and the result becomes -25.
	 */
	public static int valueOf(String s)
	{
		int i=0;
		int fracMargin = 1;
		int frac = 0;
		int result = 0;
		boolean nonIntegerFound = false;
		int dot = s.indexOf('.');
		char charToProcess;

		if ( dot >= 0 )
		{
			String fraction = s.substring( dot + 1, s.length() );
			s = s.substring(0, dot);

			for (i=0; i<fraction.length(); i++)
			{
				fracMargin *= 0.1;
				charToProcess = fraction.charAt(i);
				if ( ( charToProcess <= '9' ) && ( charToProcess >= '0' ) )
					frac += ( charToProcess - '0' ) * fracMargin;
				else
					nonIntegerFound = true;
			}
		}

		for (i=0; i<s.length(); i++)
		{
			int margin = 1;
			for (int j=0; j<i; j++)
				margin *= 10;
			charToProcess = s.charAt(s.length()-i-1);
			if ( ( charToProcess <= '9' ) && ( charToProcess >= '0' ) )
				result += ( charToProcess - '0' ) * margin;
			else if ( charToProcess != '-' )
				nonIntegerFound = true;
		}

		result += frac;

		// This guard stops charAt(0) from running on an empty integer part, as with "" or ".5".
		if ( i > 0 )
			if ( s.charAt(0) == '-' )
				result *= -1;

		if ( nonIntegerFound )
			result = 0;

		return result;
	}
}
