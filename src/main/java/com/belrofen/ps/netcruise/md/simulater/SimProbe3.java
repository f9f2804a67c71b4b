/*
 * Runs the same line-logging receiver as SimProbe, on port 27654. It accepts one sender at a time,
 * prints and appends each "\r\n"-ended line to result.txt, and closes the socket and file once the
 * sender stops.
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
 */

public class SimProbe3 extends Thread {
	protected ServerSocket listener = null;
	protected Socket socket = null;
	protected FileWriter fw = null;
	protected int total = 0;

	public SimProbe3() {
	}

	public void listen() {
		String s = null;
		WinStyleLineReader br = null;
		total = 0;

		try {
			// A bind failure prints the trace and ends the thread, because run() only calls
			// listen().
			listener = new ServerSocket(27654);
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		while (true) {
			try {
				System.out.println(
						"listen connect(alarm will save to file.)");
				socket = listener.accept();
			} catch (IOException ex) {
				System.out.println("listen failed.");

				continue;
			}

			try {
				// Append mode keeps what the other probes or earlier runs wrote to the same file.
				fw = new FileWriter("result.txt", true);
				System.out.println("file opened.");
			} catch (IOException ex) {
				System.out.println("file open error.");
			}

			System.out.println("receive a request");

			try {
				br = new WinStyleLineReader(new InputStreamReader(socket.
						getInputStream()));
			} catch (IOException ex) {
				// A null reader skips the read loop and goes straight to closing.
				br = null;
			}

			try {
				// The connection ends when the sender closes it (a null line) or on a read error;
				// each line is saved to result.txt. Then the connection and the file are closed.
				while (br != null && (s = br.readLine()) != null) {
					System.out.println(Integer.toString(++total) + ": " + s + "\r\n");
					fw.write(s);
					fw.flush();
				}
			} catch (IOException ex1) {
			}
			try {
				socket.close();
				fw.close();
				fw = null;
			} catch (IOException ex) {
				System.out.println("file close error.");
			}
		}
	}

	public void run() {
		this.listen();
	}

	/**
	 * 主函数
	 * @param args String[]
	 */
	public static void main(String[] args) {
		SimProbe3 simProbe3 = new SimProbe3();
		simProbe3.start();
	}
}
