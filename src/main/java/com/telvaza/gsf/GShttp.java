/*
 * Runs one HTTP request per object on its own thread, and keeps the objects in a static map under
 * integer ids handed out by createConnection. The code needs this order: setupRequest opens the
 * connection and picks the method, then headers, post data or a save path are set, then the thread
 * is started. run writes any body, connects, checks the status, and then reads the body into a
 * ByteBuffer or streams it to a file. Static sizes and the timeout are shared by all objects,
 * while getters report progress and results.
 */
package com.telvaza.gsf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/*
 * HTTP Request Connection
 */
public class GShttp extends Thread
{
	// private options
	
	private static int responseMaxSize = 1024 * 1024;									// 1M
	private static int responseReadSize = 1024 * 100;									// 100K
	private static int indefiniteDownloadSize = 1024 * 1024;							// 1M
	private static int timeOutWait = 60;
	private static int fileTmpSize = 1024 * 1024;										// 1M
	
	private static Map connections = new HashMap();
	
	private static int nextConnectionId = 1;

	private boolean hasBody = false;
	private boolean succeeded = false;
	/**
	 * Volatile because cancelRequest is called from another thread while the read loops check this
	 * flag before each read.
	 */
	private volatile boolean cancelled = false;
	
	private byte[] postData = null;
	
	private HttpURLConnection connection = null;
	private ByteBuffer responseBuffer = null;

	private int statusCode = -1;
	private int contentSize = -1;
	private int downloadSize = 0;
	
	private String url = null;
	private String redirectUrl = null;
	
	private String contentType = null;
	private String contentEncoding = null;
	
	private String savePath = null;

	private GShttp()
	{
	}

	// private methods
	
	private boolean writeBody(byte[] data)
	{
		if (data.length == 0)
			return false;
		
		boolean result = true;

		OutputStream oStream = null;
		
		try {
			connection.setDoOutput(true);
			// Fixed-length streaming sends a Content-Length header and must be set before the
			// connection is made, which is why IllegalStateException is caught here.
			connection.setFixedLengthStreamingMode(data.length);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			oStream = connection.getOutputStream();
			oStream.write(data);
			oStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		if (oStream != null) {
			try {
				oStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		

		if (!result)
			connection.disconnect();

		return result;
	}

	private boolean readResponse(int bufferSize)
	{
		boolean result = true;

		// A known Content-Length sizes the buffer exactly. A length of -1 (unknown) uses
		// indefiniteDownloadSize instead. A body larger than the capacity raises
		// BufferOverflowException, which is caught below as a failure.
		responseBuffer = ByteBuffer.allocate((bufferSize <= 0) ? indefiniteDownloadSize : bufferSize);
		InputStream iStream = null;

		try {
			iStream = connection.getInputStream();

			byte[] tmpBuffer = new byte[responseReadSize];
			for (;;) {
				if (cancelled)
					break;

				int readSize = iStream.read(tmpBuffer, 0, tmpBuffer.length);
				
				// read returns -1 at end of stream. Both end of stream and a cancel leave the loop
				// with result still true.
				if (readSize <= 0)
					break;

				responseBuffer.put(tmpBuffer, 0, readSize);
				
				downloadSize += readSize;
			}
		} catch (IOException | BufferOverflowException e) {
			e.printStackTrace();
			result = false;
		}
		
		if (iStream != null) {
			try {
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	private boolean readResponseToFile()
	{
		boolean result = true;
		
		if (responseReadSize <= 0 || fileTmpSize <= 0)
			return false;

		File file = new File(savePath);
		try {
			if (!file.exists())
				file.createNewFile();
		} catch (IOException | SecurityException e) {
			// file IO error
			return false;
		}
		
		FileOutputStream oStream = null;
		try {
			// A partial (Range) response continues an existing file; a full one overwrites it.
			oStream = new FileOutputStream(file, statusCode == HttpURLConnection.HTTP_PARTIAL);
		} catch (IOException | SecurityException e) {
			// file IO error
			return false;
		}
		
		byte[] fileBuffer = new byte[fileTmpSize];
		
		int fileBufferPos = 0;
		
		InputStream iStream = null;
		try {
			iStream = connection.getInputStream();
			byte[] tmpBuffer = new byte[responseReadSize];

			for (;;) {
				if (cancelled)
					break;

				int readSize = iStream.read(tmpBuffer, 0, tmpBuffer.length);
				
				if (readSize <= 0)
					break;
				
				// Bytes collect in fileBuffer and are written out when the next chunk would not
				// fit. With fileTmpSize 1,048,576 and 102,400-byte reads, ten reads fill 1,024,000
				// bytes. The eleventh would reach 1,126,400, so the 1,024,000 bytes are written
				// first and the buffer restarts at 0.
				boolean flushBuffer = (readSize + fileBufferPos > fileTmpSize);
				
				if (flushBuffer) {
					oStream.write(fileBuffer, 0, fileBufferPos);
					
					fileBufferPos = 0;
				}
				
				// A chunk bigger than the whole file buffer can occur when responseReadSize
				// exceeds fileTmpSize; it skips the buffer and is written directly.
				if (readSize > fileTmpSize) {
					oStream.write(tmpBuffer, 0, readSize);
				}
				else {
					System.arraycopy(tmpBuffer, 0, fileBuffer, fileBufferPos, readSize);
					fileBufferPos += readSize;
				}
				
				downloadSize += readSize;
			}
		} catch (IOException | BufferOverflowException e) {
			e.printStackTrace();
			result = false;
		}
		
		try {
			if (fileBufferPos > 0) {
				oStream.write(fileBuffer, 0, fileBufferPos);
			}

			oStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		if (iStream != null) {
			try {
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	// public methods
	
	public static int createConnection()
	{
		int existingId = nextConnectionId;

		connections.put(existingId, new GShttp());

		// Ids wrap around. After Integer.MAX_VALUE is handed out, the increment overflows to a
		// negative value, so the next id restarts at 1.
		if (++nextConnectionId <= 0)
			nextConnectionId = 1;

		return existingId;
	}
	
	public static void freeConnection(int id)
	{
		connections.remove(id);
	}
	
	public static GShttp getConnection(int id)
	{
		return (GShttp)connections.get(id);
	}
	
	public static void setFileTmpSize(int size)
	{
		fileTmpSize = size;
	}
	
	public static void setFollowRedirects(boolean set)
	{
		HttpURLConnection.setFollowRedirects(set);
	}
	
	public static void setIndefiniteDownloadSize(int size)
	{
		indefiniteDownloadSize = size;
	}
	
	public static void setResponseMaxSize(int size)
	{
		responseMaxSize = size;
	}
	
	public static void setResponseReadSize(int size)
	{
		responseReadSize = size;
	}

	public static void setTimeOutWait(int seconds)
	{
		timeOutWait = seconds;
	}
	
	/**
	 * Works only between setupRequest and the connect in run. Once connected, setRequestProperty
	 * throws IllegalStateException, which is reported as false.
	 */
	public boolean addHeaderField(String field, String value)
	{
		if (connection == null)
			return false;

		try {
			connection.setRequestProperty(field, value);
		} catch (IllegalStateException | NullPointerException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean addHeaderFieldRange(int fromPos, int toPos)
	{
		String field = "bytes=";
		// field value
		if (toPos <= 0) {
			// A toPos of 0 or less asks for an open-ended range. For example, fromPos 500 gives
			// bytes=500-, while toPos 999 gives bytes=500-999.
			field += String.format("%d-", fromPos);
		} else {
			field += String.format("%d-%d", fromPos, toPos);
		}

		if (addHeaderField("Range", field)) {
			// Starts the counter at the range start, so getDownloadSize reports the position
			// within the whole resource rather than only the bytes of this response.
			downloadSize = fromPos;
			return true;
		}

		return false;
	}

	public void cancelRequest()
	{
		cancelled = true;
	}
	
	public String getContentEncoding()
	{
		return contentEncoding;
	}
	
	public int getContentSize()
	{
		return contentSize;
	}

	public String getContentType()
	{
		return contentType;
	}
	
	public int getDownloadSize()
	{
		return downloadSize;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}
	
	public byte[] getResponseData()
	{
		if (responseBuffer != null && responseBuffer.hasArray()) {
			return responseBuffer.array();
		} else {
			return null;
		}
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isSuccess()
	{
		return succeeded;
	}
	
	public void run()
	{
		if (connection == null)
			return;
		
		if (hasBody && postData != null && postData.length > 0) {
			// Write Post Body
			if (!writeBody(postData)) {
				return;
			}
		}
		
		try {
			connection.connect();

			statusCode = connection.getResponseCode();

			contentSize = connection.getContentLength();

			contentType = connection.getContentType();
			contentEncoding = connection.getContentEncoding();

		} catch (IOException e) {
			e.printStackTrace();
			connection.disconnect();
			return;
		}

		// Statuses 200 and 206 go on to read the body. 301 and 302 store the Location header and
		// also go on. Any other status ends the request without success.
		switch (statusCode)
		{
		// success
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_PARTIAL:
			break;

		// if request redirection
		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
			redirectUrl = connection.getHeaderField("Location");
			break;

		default:
			connection.disconnect();
			return;
		}
		
		// contentType is mandatory when Response has body
		if	(
				(contentSize > responseMaxSize) ||
				(contentSize != 0 && contentType == null) ||
				(contentSize != 0 && (savePath != null ?( !readResponseToFile() ): (!readResponse(contentSize))))
			)
		{
			// The conditions short-circuit, so the body is read only after the size and
			// Content-Type checks pass. A length of -1 passes the size check and is read with the
			// indefinite buffer.
			connection.disconnect();
			return;
		}
		
		connection.disconnect();

		succeeded = true;
	}

	public void setFileStreamSave(String fullPath)
	{
		savePath = fullPath;
	}
	
	public boolean setPostData(byte[] data)
	{
		// Only POST (1) and PUT (2) set hasBody in setupRequest. The array is copied, so later
		// changes by the caller don't alter the body that is sent.
		if (!hasBody || connection == null || data.length == 0)
			return false;

		postData = new byte[data.length];
		System.arraycopy(data, 0, postData, 0, data.length);

		return true;
	}
	
	public void setUseCache(boolean set)
	{
		if (connection == null)
			return;

		try {
			connection.setUseCaches(set);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}
	
	public boolean setupRequest(String urlString, int method)
	{
		connection = null;
		postData = null;
		hasBody = false;
		succeeded = false;
		cancelled = false;
		downloadSize = 0;
		
		url = urlString;

		URL webUrl;
		try {
			webUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		try {
			connection = (HttpURLConnection) webUrl.openConnection();

			// Method codes are 0 GET, 1 POST, 2 PUT and 3 HEAD. Any other code throws into the
			// catch below, and setup fails with connection left null.
			if (method == 1) {
				// POST
				connection.setRequestMethod("POST");
				hasBody = true;

				// HTTP POST Header Tweak
				addHeaderField("Expect", "");
			}
			else if (method == 2) {
				// PUT
				connection.setRequestMethod("PUT");
				hasBody = true;
			}
			
			else if (method == 0) {
				// GET
				connection.setRequestMethod("GET");
			}
			
			else if (method == 3) {
				// HEAD
				connection.setRequestMethod("HEAD");
			}
			else {
				throw new IOException("Error");
			}

			// timeOutWait is in seconds. The default of 60 gives 60000 ms, which is used both for
			// connecting and for each read.
			int millSeconds = (int) (timeOutWait * 1000.0f);
			connection.setConnectTimeout(millSeconds);
			connection.setReadTimeout(millSeconds);
		} catch (IOException e) {
			e.printStackTrace();
			connection = null;
			return false;
		}

		return true;
	}
}
