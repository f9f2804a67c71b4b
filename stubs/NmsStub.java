/*
 * Stand-in for the NMS (network management system) that MD collects alarms from: the real NMS is
 * outside this project. Run it from the project root, no build needed:
 *
 *   java stubs/NmsStub.java [address [remote_port [listen_NMS_port]]]
 *
 * The defaults are the shipped etc/conf.ini's values: 127.0.0.1, 9001 and 30000.
 *
 * - Command channel: it listens on address:remote_port for MD's CommandSocket, lines end in "\r\n".
 *   "Sync <yyyy-MM-dd HH:mm:ss>" is answered with "501", every alarm held that is stamped at or
 *   after that time (all of them when no time is given), one a line, then an empty line. "Time "
 *   is answered with "501" and this stub's clock. Any other command is printed and answered
 *   "200 OK".
 * - Alarm channel: once MD's command connection is accepted, it connects from address to MD's
 *   listen_NMS_port on the host that MD connected from, and closes it when MD closes the command
 *   connection.
 * - Alarms: each line typed on standard input is one alarm, stamped with this stub's clock, held
 *   for later Syncs and sent at once on the alarm channel when it is open.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NmsStub {
	private static final String CRLF = "\r\n";

	/** Alarms held for Sync: {stamp, text}. */
	private static final List<String[]> alarms = new ArrayList<String[]>();

	private static Socket alarmChannel = null;

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int remotePort = args.length > 1 ? Integer.parseInt(args[1]) : 9001;
		int mdPort = args.length > 2 ? Integer.parseInt(args[2]) : 30000;
		ServerSocket server = new ServerSocket(remotePort, 50, InetAddress.getByName(address));
		Thread typist = new Thread(NmsStub::readAlarms);
		typist.setDaemon(true);
		typist.start();
		System.out.println("NMS stand-in listening on " + address + ":" + remotePort);
		while (true) {
			try (Socket command = server.accept()) {
				System.out.println("MD connected the command channel");
				openAlarmChannel(address, command.getInetAddress(), mdPort);
				serve(command);
			} catch (IOException e) {
				System.out.println("command channel: " + e.getMessage());
			}
			closeAlarmChannel();
		}
	}

	private static void serve(Socket command) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(command.getInputStream()));
		Writer out = new OutputStreamWriter(command.getOutputStream());
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println("received: " + line);
			int gap = line.indexOf(' ');
			String name = gap < 0 ? line : line.substring(0, gap);
			if (name.equals("Sync")) {
				out.write("501" + CRLF + heldSince(line.substring(name.length()).trim()) + CRLF);
			} else if (name.equals("Time")) {
				out.write("501" + CRLF + now() + CRLF);
			} else {
				out.write("200 OK" + CRLF);
			}
			out.flush();
		}
		System.out.println("MD closed the command channel");
	}

	/** The held alarms stamped at or after since (all of them when it is empty), a line each. */
	private static synchronized String heldSince(String since) {
		StringBuilder lines = new StringBuilder();
		for (String[] alarm : alarms) {
			if (since.isEmpty() || alarm[0].compareTo(since) >= 0) {
				lines.append(alarm[1]).append(CRLF);
			}
		}
		return lines.toString();
	}

	/** MD waits for the alarm channel before its Sync, so this tries for a while. */
	private static void openAlarmChannel(String address, InetAddress md, int mdPort) throws IOException {
		for (int i = 0; i < 10; i++) {
			Socket socket = new Socket();
			try {
				socket.bind(new InetSocketAddress(address, 0));
				socket.connect(new InetSocketAddress(md, mdPort));
				synchronized (NmsStub.class) {
					alarmChannel = socket;
				}
				System.out.println("alarm channel connected to MD's port " + mdPort);
				return;
			} catch (IOException e) {
				socket.close();
				System.out.println("alarm channel: " + e.getMessage());
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static synchronized void closeAlarmChannel() {
		if (alarmChannel != null) {
			try {
				alarmChannel.close();
			} catch (IOException e) {
			}
			alarmChannel = null;
			System.out.println("alarm channel closed");
		}
	}

	private static synchronized void addAlarm(String text) {
		String[] alarm = {now(), text};
		alarms.add(alarm);
		System.out.println("alarm " + alarm[0] + ": " + text);
		if (alarmChannel != null) {
			try {
				alarmChannel.getOutputStream().write((text + CRLF).getBytes());
			} catch (IOException e) {
				System.out.println("alarm channel: " + e.getMessage());
			}
		}
	}

	private static void readAlarms() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					addAlarm(line);
				}
			}
		} catch (IOException e) {
			System.out.println("standard input: " + e.getMessage());
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
