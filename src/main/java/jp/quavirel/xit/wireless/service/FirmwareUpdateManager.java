/*
 * Downloads firmware over HTTP, checks it with SHA-1, and serves one file to a client over a
 * minimal HTTP/1.0 server. downloadFirmware first fetches a 260-byte record synchronously through
 * fetchBytes and reads a path string out of it. It joins that path to a root URL and starts a
 * DownloadThread, which streams into a "temp" file, verifies it, and renames it to "data".
 * Progress goes back to the requesting Messenger as what=1033 messages. The static fields track
 * one background download and one web server. The server thread keeps accepting connections until
 * a GET is answered, a send fails on an already closed socket, or an exception ends the loop,
 * including the 20 s accept timeout. It then closes the listening socket and sends a what=1012
 * result to every client messenger of the ServiceContext.
 */
package jp.quavirel.xit.wireless.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;

import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.quavirel.broadcast.ServiceContext;
import jp.quavirel.stationtv.util.DigestHelper;
import jp.quavirel.stationtv.util.LogHelper;

public class FirmwareUpdateManager {

	// Private field

	private static DownloadThread downloadThread = null;
	private static WebServerThread webServer = null;

	// Download thread

	static class DownloadThread extends Thread {
		private String url = null;
		private String fileName = null;
		private String saveDirectory = null;
		private Context context = null;
		private boolean success = true;
		private int totalSize = 0;
		private int downloadedSize = 0;
		/**
		 * 0 means read the whole body into memory; any other value reads at most that many bytes
		 * into a buffer of exactly that size.
		 */
		private int fixedSize = 0;
		private byte[] data = null;
		/**
		 * Written by cancel on another thread and polled by run after each chunk is written, so it
		 * must be volatile.
		 */
		private volatile boolean cancelled = false;
		private Messenger replyTo = null;


		public DownloadThread(Messenger messenger, Context context, String url, String saveDirectory, String saveFileName) {
			this.url = url;
			this.saveDirectory = saveDirectory;
			this.fileName = saveFileName;
			this.context = context;
			this.fixedSize = 0;
			replyTo = messenger;
		}


		public DownloadThread(Messenger messenger, Context context, String url, int fixedSize) {
			this.url = url;
			this.saveDirectory = null;
			this.fileName = null;
			this.context = context;
			this.fixedSize = fixedSize;
			replyTo = messenger;
		}


		public void cancel() {
			cancelled = true;
		}


		/**
		 * arg1 is 0 while running and 1 at a successful end. It is -1 after a failure and -2 after
		 * a cancel; the cancel check runs last, so -2 wins over -1. arg2 is the percentage, left
		 * at 0 while totalSize is 0.
		 */
		public void notifyProgress(boolean isEnd) {
			if (replyTo == null) {
				return;
			}

			Message progressMsg = Message.obtain(null, 1033);
			if (totalSize != 0) {
				// The multiply is done in long: 30,000,000 of 60,000,000 bytes gives 3,000,000,000
				// / 60,000,000 = 50, where int arithmetic would overflow.
				progressMsg.arg2 = (int) (downloadedSize * 100L / totalSize);
			}

			if (isEnd) {
				progressMsg.arg1 = 1;
			} else {
				progressMsg.arg1 = 0;
			}

			if (isEnd) {
				if (!success) {
					progressMsg.arg1 = -1;
				}
				if (cancelled) {
					progressMsg.arg1 = -2;
				}
			}

			try {
				replyTo.send(progressMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		public boolean isSuccess() {
			return success;
		}


		public byte[] getData() {
			return data;
		}


		public void run() {
			LogHelper.logError("FWUpdateManager", "Enter DownloadFile urlText = " + url);

			boolean error = false;
			InputStream in = null;
			HttpURLConnection urlCon = null;

			try {
				// Deletes the temporary file.
				if (saveDirectory != null) {
					// Clears a leftover temp file so the appends below start from an empty file.
					new File(saveDirectory, "temp").delete();
				}
				URL urlAccess = new URL(url);
				urlCon = (HttpURLConnection) urlAccess.openConnection();
				urlCon.setRequestMethod("GET"); // Sets Method of DownloadFile request
				urlCon.setConnectTimeout(5000); // Sets timeout of connecting
				urlCon.setReadTimeout(10000); // Sets timeout of reading response
				urlCon.connect(); // Starts access
				LogHelper.logInfo("FWUpdateManager", "DownloadFile: resCode = " + urlCon.getResponseCode()); // Gets status code of HTTP response
				totalSize = urlCon.getContentLength();
				downloadedSize = 0;

				in = urlCon.getInputStream();
				if (saveDirectory != null) {
					// Each read of up to 2 MiB is appended straight to disk, so memory use does
					// not grow with the file size.
					byte[] buffer = new byte[1024 * 1024 * 2];
					int readSize = 0;
					while ((readSize = in.read(buffer)) > 0) {
						if (!appendToFile(context, buffer, saveDirectory, "temp", readSize)) {
							success = false;
							break;
						}

						downloadedSize += readSize;
						notifyProgress(false);

						// Cancellation is noticed only after a chunk has been written. The end
						// notice is sent here, and error is set so the final notice at the end of
						// run is not sent a second time.
						if (cancelled) {
							LogHelper.logInfo("FWUpdateManager", "DownloadFile: cancel");
							error = true;
							success = false;

							notifyProgress(true);

							break;
						}
					}
				} else {
					int readSize = 0;
					// Whole-body mode, used by loadFile. data is refreshed with a full snapshot
					// after each chunk. With an empty body data stays null, so fetchBytes returns
					// null even though success is still true.
					if (fixedSize == 0) {
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						while ((readSize = in.read(buffer)) > 0) {
							bo.write(buffer, 0, readSize);
							if (bo.size() != 0) {

								data = bo.toByteArray();
							} else {
								success = false;
							}
						}
						bo.close();
					} else {
						data = new byte[fixedSize];
						int total = 0;
						// read may return fewer bytes than asked, so this loops until fixedSize
						// bytes arrive or the stream ends. With fixedSize 260 and a 200-byte body,
						// the last 60 bytes stay zero.
						while (total < fixedSize && (readSize = in.read(data, total, fixedSize - total)) > 0) {
							total += readSize;
						}
						// Reaching the end of the stream before reading anything is a failure.
						if (total <= 0) {
							success = false;
						}
					}
				}

				LogHelper.logInfo("FWUpdateManager", "DownloadFile: 1");
				urlCon.disconnect();
				LogHelper.logInfo("FWUpdateManager", "DownloadFile: 2");
				in.close();
				LogHelper.logInfo("FWUpdateManager", "DownloadFile: 3");

			} catch (Exception e) {
				e.printStackTrace();
				success = false; // Property of whether download succeeds or not
				if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				if (urlCon != null) {
					urlCon.disconnect();
				}
			}

			if (success && saveDirectory != null) {
				// Only the first 332 bytes are read back, which is exactly the span verifyFirmware
				// checks (32..331).
				byte[] tempData = loadFixedFile(context, this.saveDirectory + File.separator + "temp");
				if (tempData != null) {
					success = FirmwareUpdateManager.verifyFirmware(tempData);
				} else {
					success = false;
				}
			}

			// The old "data" file is removed before the rename so the verified temp file takes its
			// name.
			if (success && saveDirectory != null) {
				// Deletes the existing file.
				new File(saveDirectory, fileName).delete();
				// Renames the temporary file to the real file.
				new File(saveDirectory, "temp").renameTo(new File(saveDirectory, fileName));
			} else if (saveDirectory != null) {
				LogHelper.logInfo("FWUpdateManager", "DownloadFile:4");
				new File(saveDirectory, "temp").delete(); // Deletes the temporary file.
				LogHelper.logInfo("FWUpdateManager", "DownloadFile: 5");
			}

			// Sends the final notice with arg1 1 or -1. After a cancel it was already sent inside
			// the loop.
			if (!error) {
				notifyProgress(true);
			}

			LogHelper.logInfo("FWUpdateManager", "DownloadFile: 6");
			LogHelper.logError("FWUpdateManager", "Exit DownloadFile");
		}
	}


	/**
	 * Serves fileName from the assets, or from the filesystem when assets is null, on the socket
	 * given by startWebServer. It reports a single result to the listener when it ends.
	 */
	static class WebServerThread extends Thread {
		/**
		 * Set by stopServer from another thread and read by the accept loop and by the sendFile
		 * worker.
		 */
		private volatile boolean stop = false;
		/**
		 * Set by the sendFile worker thread and read by sendFile after its join.
		 */
		private boolean fileSent = false;
		private ServerSocket serverSocket = null;
		private Context context = null;
		private AssetManager assets = null;
		private String fileName = "";
		private ServiceContext listener = null;


		public WebServerThread(ServiceContext listener, AssetManager assets, Context context, ServerSocket serverSocket, String fileName) {
			this.listener = listener;
			this.assets = assets;
			this.context = context;
			this.serverSocket = serverSocket;
			this.fileName = fileName;
		}


		/**
		 * Closing the socket makes a blocked accept throw, so run leaves its loop and reports arg1
		 * -2.
		 */
		public void stopServer() {
			this.stop = true;
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		public void run() {
			String INDENT = "ConnectionThread";
			while (true) {
				int result = -1;
				try {
					if (!stop) {
						// A 20 s accept timeout throws SocketTimeoutException. That is caught
						// below, and the thread reports -1 and ends.
						serverSocket.setSoTimeout(20000);
						Socket clientSocket = serverSocket.accept();
						if (!stop) {
							boolean isHead = true;
							String httpHeader = "HTTP/1.0 200 OK\r\n";
							OutputStream output = clientSocket.getOutputStream();
							BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
							String line = null;
							line = br.readLine();
							// The method is detected by a substring search of the request line.
							// Other requests are dropped, and the loop waits for the next client.
							if (line != null && line.contains("HEAD")) {
								LogHelper.logWarn(INDENT, "isHead!");
								isHead = true;
							} else if (line != null && line.contains("GET")) {
								LogHelper.logWarn(INDENT, "isGet!");
								isHead = false;
							} else {
								LogHelper.logWarn(INDENT, "Invalid Request");
								clientSocket.close();
								continue;
							}

							// Logs the remaining header lines only while input is already
							// buffered, stopping at the blank line that ends the headers.
							while (br.ready()) {
								if (line == null || line.isEmpty()) {
									break;
								}
								LogHelper.logWarn(INDENT, "REQUEST: " + line);
								line = br.readLine();
							}

							// response header
							output.write(httpHeader.getBytes());
							output.write("MIME-Version: 1.0\r\n".getBytes());
							output.write("Content-Type: application/octet-stream\r\n".getBytes());
							output.write(("Content-Disposition: attachment; filename=" + fileName + "\r\n").getBytes());
							// For an asset, available() on a freshly opened stream is used as its
							// total length.
							long fileSize = 0;
							if (assets == null) {
								File file = new File(fileName);
								fileSize = file.length();
							} else {
								InputStream isFile = assets.open(fileName);
								fileSize = isFile.available();
								isFile.close();
							}
							LogHelper.logWarn(INDENT, "fileSize = " + fileSize);
							output.write(("Content-Length: " + fileSize + "\r\n\r\n").getBytes());

							// HEAD gets headers only, then the loop accepts another connection.
							if (isHead) {
								output.flush();
								clientSocket.close();
								continue;
							}

							// On success the result is 0. If the send failed but the socket is
							// still open, that client is dropped and the loop waits for another.
							// If the socket was closed by sendFile's timeout, the code falls
							// through and reports -1.
							if (sendFile(output, fileName, clientSocket)) {
								result = 0;
							} else {
								if (!clientSocket.isClosed()) {
									LogHelper.logWarn(INDENT, "Sendfile failed. socket isOpen");
									clientSocket.close();
									continue;
								}
								LogHelper.logWarn(INDENT, "Sendfile failed. socket isClosed");
							}

							output.flush();
							output.close();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Every exit from the loop closes the listening socket, which frees the port.
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Each messenger gets its own copy made by Message.obtain(responseMsg), because a
				// Message cannot be sent twice. A RemoteException stops delivery to the remaining
				// messengers.
				Message responseMsg = Message.obtain(null, 1012);
				if (stop) {
					responseMsg.arg1 = -2;
				} else {
					responseMsg.arg1 = result;
				}

				try {
					for (Messenger messenger : listener.getClientMessengers()) {
						messenger.send(Message.obtain(responseMsg));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				return;
			}
		}

		/**
		 * Sends the file.
		 */
		boolean sendFile(OutputStream output, String fileName, Socket socket) throws IOException {
			// Copies the file on a worker thread so the caller can cap the transfer at 3 minutes.
			// If the worker is still running, the client socket is closed, which makes its write
			// fail. fileSent is set once the read loop ends, even when stop cut it short.
			LogHelper.logWarn("ConnectionThread", "Enter Sendfile fileName = " + fileName);

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream isFile = null;

					try {
						if (assets == null) {
							isFile = new FileInputStream(new File(fileName));
						} else {
							isFile = assets.open(fileName);
						}
						byte[] data = new byte[4096];
						int amountRead;
						while ((amountRead = isFile.read(data)) > 0) {
							if (stop) {
								break;
							}
							output.write(data, 0, amountRead);
						}
						fileSent = true;

						output.flush();
						isFile.close();
					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.logWarn("ConnectionThread", "Error sending file.: " + e.getMessage());
						if (isFile != null) {
							try {
								isFile.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			});

			// Executes the task.
			thread.start();

			try {
				// Blocks until the thread completes the task or is timed out.
				thread.join(1000 * 60 * 3);
				// Closing the socket unblocks a worker stuck in write. fileSent then stays false,
				// and run sees a closed socket.
				if (thread.isAlive()) {
					LogHelper.logWarn("ConnectionThread", "Sendfile: close socket");
					socket.close();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			LogHelper.logWarn("ConnectionThread", "Exit Sendfile");
			return fileSent;
		}
	}


	/**
	 * Downloads the whole file from the URL.
	 */
	public static byte[] loadFile(Context context, String fileName) {
		// A readSize of 0 selects whole-body mode. The result is null on failure or on an empty
		// body.
		return fetchBytes(context, fileName, 0);
	}


	/**
	 * Loads assets files.
	 */
	public static byte[] loadAssetFile(AssetManager assets, String fileName) {
		// 332 bytes is the header span used by verifyFirmware and getFwVersion.
		return loadAssetFile(assets, fileName, 0, 332);
	}


	/**
	 * Loads files whose sizes were fixed.
	 */
	public static byte[] loadFixedFile(Context context, String fileName) {
		return loadFixedFile(context, fileName, 0, 332);
	}


	/**
	 * Always returns an array of readSize bytes. Bytes not filled by the single read, or left
	 * after an IOException, stay zero.
	 */
	private static byte[] loadAssetFile(AssetManager assets, String fileName, int offset, int readSize) {
		LogHelper.logError("FWUpdateManager", "Enter LoadFile fileName = " + fileName + ", readSize = " + readSize);
		byte[] readData = new byte[readSize];
		InputStream in = null;
		try {
			in = assets.open(fileName);
			in.read(readData, offset, readSize);
			in.close();
			in = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogHelper.logError("FWUpdateManager", "Exit LoadFile");
		return readData;
	}


	/**
	 * Loads files.
	 */
	private static byte[] loadFixedFile(Context context, String fileName, int offset, int readSize) {
		int readResult = 0;
		LogHelper.logError("FWUpdateManager", "Enter LoadFile fileName = " + fileName + ", readSize = " + readSize);
		byte[] readData = new byte[readSize];
		FileInputStream fileIn = null;
		BufferedInputStream in = null;
		try {
			File file = new File(fileName);
			LogHelper.logError("FWUpdateManager", "LoadFile fileName = " + fileName + ", fileSize = " + file.length());

			fileIn = new FileInputStream(fileName);
			in = new BufferedInputStream(fileIn);
			readResult = in.read(readData, offset, readSize);
			in.close();
			in = null;
			fileIn.close();
			fileIn = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogHelper.logError("FWUpdateManager", "Exit LoadFile result = " + readResult);
		return readData;
	}


	/**
	 * Downloads the FW file.
	 */
	public static Message downloadFirmware(Context context, final Message message) {
		Message responseMsg = Message.obtain(null, 1032);
		responseMsg.arg1 = 0;
		byte[] andMemory = null;
		LogHelper.logError("FWUpdateManager", "DownloadFwFile ");

		Bundle bundle = message.getData();
		// The Parcelable FirmwareInfo needs this class loader to be unmarshalled from the bundle.
		bundle.setClassLoader(context.getClassLoader());
		FirmwareInfo firmware_info = bundle.getParcelable("FirmwareInfo");
		if (firmware_info == null) {
			LogHelper.logError("FWUpdateManager", "DownloadFwFile firmware_info == null");
			responseMsg.arg1 = -1;
			return responseMsg;

		}
		String andUrlText = firmware_info.getAndUrl();
		String rootUrlText = firmware_info.getRootUrl();
		String saveDirectory = firmware_info.getSaveDirectory();

		LogHelper.logError("FWUpdateManager", "DownloadFwFile andUrlText = " + andUrlText);
		LogHelper.logError("FWUpdateManager", "DownloadFwFile rootUrlText = " + rootUrlText);
		LogHelper.logError("FWUpdateManager", "DownloadFwFile saveDirectory = " + saveDirectory);

		// Stops any earlier download before the static field is replaced. This blocks until that
		// thread finishes its current chunk.
		cancelDownload();

		// Downloads the "and".
		andMemory = fetchBytes(context, andUrlText, 260);
		if (andMemory == null) {
			LogHelper.logError("FWUpdateManager", "DownloadFwFile andMemory == null");
			responseMsg.arg1 = -1;
			return responseMsg;
		}
		String fwUrlText = extractUrl(andMemory); // Extracts the character string of the firmware URL.
		if (fwUrlText == null || fwUrlText.isEmpty()) {
			LogHelper.logError("FWUpdateManager", "DownloadFwFile fwurl == null || fwurl.isEmpty()");
			responseMsg.arg1 = -1;
			return responseMsg;
		}

		// Downloads the FW file asynchronously.
		fwUrlText = rootUrlText + fwUrlText + "/data";
		LogHelper.logError("FWUpdateManager", "DownloadFwFile fwUrlText = " + fwUrlText);
		downloadThread = new DownloadThread(message.replyTo, context, fwUrlText, saveDirectory, "data");
		downloadThread.start();
		return responseMsg;
	}


	/**
	 * Downloads the file.
	 */
	private static byte[] fetchBytes(Context context, String urlText, int readSize) {

		DownloadThread downloadThread = new DownloadThread(null, context, urlText, readSize);
		downloadThread.start();

		try {
			// Blocks until the thread completes the task.
			downloadThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return downloadThread.isSuccess() ? downloadThread.getData() : null;
	}


	/**
	 * Adds data to the file.
	 */
	private static boolean appendToFile(Context context, byte[] data_byte, String path, String fileName, int readSize) {
		if (data_byte == null) {
			return false;
		}
		FileOutputStream fileOut = null;
		BufferedOutputStream out = null;

		try {

			File tempfile = new File(path, fileName);
			// If the directories do not exist, it creates them.
			if (!tempfile.getParentFile().exists()) {
				tempfile.getParentFile().mkdir();
			}

			fileOut = new FileOutputStream(tempfile, true);
			out = new BufferedOutputStream(fileOut);
			out.write(data_byte, 0, readSize);
			out.flush();
			out.close();
			out = null;
			fileOut.close();
			fileOut = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Checks the firmware file.
	 */
	public static boolean verifyFirmware(byte[] data) {
		LogHelper.logError("FWUpdateManager", "Enter CheckData ");
		if (data == null) {
			LogHelper.logInfo("FWUpdateManager", "CheckData: data == null");
			return false;
		}

		byte[] checkData = new byte[280]; // sha1 - firmware_data
		System.arraycopy(data, 52, checkData, 0, 280);
		String calculatedHash = sha1Hex(checkData);
		String recordedHash = binToHex(data, 32, 20);
		boolean ret = calculatedHash.equals(recordedHash);
		if (ret) {
			LogHelper.logError("FWUpdateManager", "Exit CheckData OK");
		} else {
			LogHelper.logInfo("FWUpdateManager", "Exit CheckData NG " +
					  "calculatedHash = " + calculatedHash +
					  ", recordedHash = " + recordedHash);
		}
		return ret;
	}


	/**
	 * Converts binary to hex.
	 */
	private static String binToHex(byte[] data, int offset, int readSize) {
		LogHelper.logError("FWUpdateManager", "Enter BinToHex");
		StringBuffer buf = new StringBuffer();

		for (int n = offset; n < offset + readSize; n++) {
			String st = Integer.toHexString(data[n] & 0xFF);
			if (st.length() == 1)
				buf.append("0");
			buf.append(st);
		}
		LogHelper.logError("FWUpdateManager", "Exit BinToHex");
		return buf.toString();
	}


	/**
	 * Generates a SHA-1 hash value.
	 */
	private static String sha1Hex(byte[] data) {
		LogHelper.logError("FWUpdateManager", "Enter EncodeSHA1");

		MessageDigest sha1 = DigestHelper.getSha1Digest();

		if (sha1 == null) {
			return null;
		}

		// Request a hash value.
		sha1.update(data, 0, data.length);

		byte[] digest = sha1.digest();
		String sha1str = "";
		for (int i = 0; digest.length > i; ++i) {
			sha1str += String.format("%02x", digest[i]);
		}

		LogHelper.logError("FWUpdateManager", "Exit EncodeSHA1");

		return sha1str;
	}


	/**
	 * Cancels downloading the firmware.
	 */
	public static void cancelDownload() {
		if (downloadThread == null) {
			return;
		}
		try {
			// Cancels the task.
			downloadThread.cancel();

			// Blocks until the thread completes the task.
			downloadThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}

		downloadThread = null;
	}


	/**
	 * Gets the version of the firmware.
	 */
	public static byte[] getFwVersion(byte[] data) {
		LogHelper.logError("FWUpdateManager", "Enter GetFWVersionFromData");
		if (data == null) {
			LogHelper.logInfo("FWUpdateManager", "GetFWVersionFromData: data == null");
			return null;
		}

		String versionText = binToHex(data, 52, 4); // version
		LogHelper.logError("FWUpdateManager", "Exit GetFWVersionFromData versionText = " + versionText);

		byte[] version = new byte[4];
		try {
			version[0] = (byte) Integer.parseInt(versionText.substring(0, 2), 16);
			version[1] = (byte) Integer.parseInt(versionText.substring(2, 4), 16);
			version[2] = (byte) Integer.parseInt(versionText.substring(4, 6), 16);
			version[3] = (byte) Integer.parseInt(versionText.substring(6, 8), 16);
		} catch (Exception e) {
			e.printStackTrace();
			version[0] = 0;
			version[1] = 0;
			version[2] = 0;
			version[3] = 0;
		}

		return version;
	}


	/**
	 * Gets the URL part of the firmware.
	 */
	public static String extractUrl(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();

		int n = 4;
		while (n < 260) {
			if (data[n] == 0) {
				break;
			}
			buf.append((char) data[n]);
			n++;
		}

		return buf.toString();
	}


	/**
	 * Starts the web server.
	 */
	public static boolean startWebServer(ServiceContext listener, AssetManager assets, Context context, String fileName, int port) {
		final String INDENT = "FWUpdateManager";
		ServerSocket ss = null;
		boolean ret = false;
		try {
			ss = new ServerSocket(port);
			LogHelper.logWarn(INDENT, "Web Server is listening on port " + ss.getLocalPort());
			WebServerThread thread = new WebServerThread(listener, assets, context, ss, fileName);
			webServer = thread;
			thread.start();

			ret = true;
		} catch (Exception e) {
			LogHelper.logWarn(INDENT, e.getMessage());
		}

		return ret;
	}


	/**
	 * Stops the web server.
	 */
	public static void stopWebServer() {
		if (webServer == null) {
			return;
		}

		webServer.stopServer();
		webServer = null;
	}
}
