/*
 * Runs a test receiver on TCP port 7654 that serves one connection at a time. Each line read
 * through WinStyleLineReader is printed with a running count and appended to result.txt in the
 * working directory. When the sender closes or a read fails, the socket and file are closed and
 * the thread goes back to accept(). socket and fw are replaced for every connection, while total
 * keeps counting across all of them.
 */
package com.belrofen.ps.netcruise.md.simulater;

import com.belrofen.ps.netcruise.md.util.WinStyleLineReader;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>Description: 专为测试用的模拟外接应用</p>
 **/

public class SimProbe extends Thread
{
  protected ServerSocket listener = null;
  protected Socket socket = null;
  protected FileWriter fw = null;
  /**
   * Counts lines across every connection since listen() began, and is reset only at the top of
   * listen().
   */
  protected int total = 0;

  public SimProbe()
  {
  }

  public void listen()
  {
    String s = null;
    WinStyleLineReader br = null;
    total = 0;

    try
    {
      listener = new ServerSocket(7654);
    } catch (IOException ex)
    {
      ex.printStackTrace();
      return;
    }

    while (true)
    {
      try
      {
        System.out.println(
            "listen connect(alarm will save to file.)");
        socket = listener.accept();
      } catch (IOException ex)
      {
        System.out.println("listen failed.");

        continue;
      }

      try
      {
        fw = new FileWriter("result.txt", true);
        System.out.println("file opened.");
      } catch (IOException ex)
      {
        System.out.println("file open error.");
      }

      System.out.println("receive a request");

      try
      {
        br = new WinStyleLineReader(new InputStreamReader(socket.
            getInputStream()));
      } catch (IOException ex)
      {
        br = null;
      }

      // The connection ends when the sender closes it (a null line) or on a read error; each line
      // is saved to result.txt. Then the connection and the file are closed.
      try
      {
        // Lines keep their "\r\n" and are written to result.txt with it. Trailing data without a
        // terminator ends as null and is not saved.
        while (br != null && (s = br.readLine()) != null)
        {
          System.out.println(Integer.toString(++total) + ": " + s + "\r\n");
          fw.write(s);
          fw.flush();
        }
      } catch (IOException ex1)
      {
      }
      try
      {
        socket.close();
        fw.close();
        fw = null;
      } catch (IOException ex)
      {
        System.out.println("file close error.");
      }
    }
  }

  public void run()
  {
    this.listen();
  }

  /**
   * 主函数
   * @param args String[]
   */
  public static void main(String[] args)
  {
    SimProbe simProbe = new SimProbe();
    simProbe.start();
  }
}
