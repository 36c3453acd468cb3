package com.mirovio.cms.service.api.content;

import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.EncodeDecodeHelper;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.exception.RequestException;
import com.mirovio.neptune.common.http.exception.ResourceNotFoundRequestException;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

/**
 * A client representing the ContentServer. It wraps over
 * {@link CommonHttpClient}
 */
public class ContentServerClient {
	/**
	 * Encoding of a space inside a URL path segment.
	 */
	private static final String SPACE_SEGMENT_URLENCODED = "%20";
	/**
	 * Regular expression matching the space encoded by
	 * {@link URLEncoder#encode(String, String)}, which is +.
	 */
	private static final String SPACE_FORM_URLENCODED = "\\+";
	/**
	 * Request parameter to specify the response-type.
	 */
	static final String PARAM_RESPONSE_TYPE = "responseType";
	/**
	 * Parameter value for BASE64 response-type.
	 */
	static final String RESPONSE_TYPE_BASE64 = "BASE64";
	/**
	 * 2M
	 */
	private static final long CHUNK_SIZE = 2* 1024 * 1024;

	/**
	 * Common Http client
	 */
	private CommonHttpClient httpClient;
	/**
	 * API for encoding/decoding data used in content-server calls.
	 */
	private EncodeDecodeHelper encodeDecodeHelper;

	/**
	 * Constructor that uses the given builder object for creating the HTTP
	 * client for communicating with the ContentServer.
	 *
	 * @param httpClientBuilder the config builder object for creating the HTTP
	 *                          client
	 */
	public ContentServerClient(CommonHttpClient.CommonHttpClientBuilder httpClientBuilder) {
		// Uses a default EncodeDecodeHelper.
		this(httpClientBuilder, new EncodeDecodeHelper());
	}

	public ContentServerClient(CommonHttpClient.CommonHttpClientBuilder httpClientBuilder,
	                           EncodeDecodeHelper encodeDecodeHelper) {
		// Built once here and reused for every request.
		this.httpClient = httpClientBuilder.build();
		this.encodeDecodeHelper = encodeDecodeHelper;
	}

	/**
	 * No-arg constructor that creates the underlying HttpClient object in
	 * itself.
	 */
	public ContentServerClient() {
		this(new CommonHttpClient.CommonHttpClientBuilder());
	}

	/**
	 * Gets the contents from the file specified by contentPath. The returned
	 * data will not be Base64-encoded.
	 *
	 * @param contentPath relative path of the file to fetch content from
	 * @return contents of the file specified by contentPath as string
	 */
	public String getFileContent(String contentPath) {
		String path = getEncodedContentPath(contentPath);
		ResponseEntity entity = httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
		validateResponse(entity, path);
		return entity.getBody();
	}

	/**
	 * Gets the contents from the file specified by path with retry. The returned data will not be Base64-encoded.
	 *
	 * @param contentPath relative path of the file to fetch content from
	 * @return contents of the file specified by contentPath as string
	 */
	public String getFileContentWithRetry(String contentPath) {
		// Differs from getFileContent only by the checkFileExisting=true query parameter. This
		// class makes a single request.
		String path = getEncodedContentPath(contentPath) + "?checkFileExisting=true";
		ResponseEntity entity = httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
		validateResponse(entity, path);
		return entity.getBody();
	}

	/**
	 * Gets the contents from the file specified by contentPath with retry as bytes. The returned
	 * data will not be Base64-encoded.
	 *
	 * @param contentPath relative path of the file to fetch content from
	 * @return contents of the file specified by contentPath as bytes
	 */
	public byte[] getFileContentAsBytes(String contentPath) {
		String path = getEncodedContentPath(contentPath) + "?checkFileExisting=true";
		ResponseEntity entity = httpClient.sendHttpRequestReturnBytes(path, null, HttpMethod.GET, null);
		validateResponse(entity, path);
		return entity.getBytes();
	}

	/**
	 * Returns the Image file content for the specified filePath in a byte array.
	 * The response from the content-server is in BASE64-encoded form and the
	 * method takes care of decoding it before returning the byte array.
	 *
	 * @param contentPath
	 *            path of the file to fetch
	 * @return byte array of decoded file content
	 */
	public byte[] getImageFileContent(String contentPath) {
		// request the image content in plain BASE64 form
		String path = getEncodedContentPath(contentPath) + "?" + PARAM_RESPONSE_TYPE + "=" + RESPONSE_TYPE_BASE64;
		ResponseEntity entity = httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
		validateResponse(entity, path);

		return encodeDecodeHelper.decodeImageContent(entity.getBody());
	}

	public void saveBase64ImageContent(String filePath, String base64ImageContent) {
		// The segment-encoded path is the query value, so its slashes stay unencoded.
		String path = "/fileuploader/base64ImageUpload?path=" + getEncodedContentPath(filePath);
		ResponseEntity entity = httpClient.sendHttpRequest(path, base64ImageContent, HttpMethod.POST, null);
		validateResponse(entity, path);
	}

	/**
	 * Upload local file to cms file server using file uploader service
	 *
	 * @param sourceFilePath
	 *            local file path
	 * @param destFilePath
	 *            remote file path
	 */

	public void uploadFileByFileUploader(String sourceFilePath, String destFilePath) throws Exception {
		// There are two phases. A POST with X-File-Size opens the upload, and the uploadId comes
		// from the query of the Location header. Then one or more PUTs send the bytes with
		// inclusive Content-Range values.
		File file = new File(sourceFilePath);

		if(file.exists() && !file.isDirectory()) {
			long fileSize = file.length();
			String path = "/fileuploader/upload?filePath=" + getEncodedContentPath(destFilePath);
			Map<String, String> headers = new HashMap<>();
			headers.put("X-File-Size", String.valueOf(fileSize));
			ResponseEntity entity = httpClient.sendHttpRequest(path, null, HttpMethod.POST, headers);
			validateResponse(entity, path);
			String location = entity.getResponseHeaders().get("Location");
			if(StringUtils.isEmpty(location))
				throw new RequestException("upload file[" + sourceFilePath + "] failed, cannot get Location from response header");

			URIBuilder uriBuilder = new URIBuilder(location);
			List<NameValuePair> params = uriBuilder.getQueryParams();
			String uploadId = null;
			NameValuePair uploadIdParam = params.stream().filter(it -> "uploadId".equals(it.getName())).findAny().orElse(null);
			if(uploadIdParam != null)
				uploadId = uploadIdParam.getValue();
			if(StringUtils.isEmpty(uploadId))
				throw new RequestException("upload file[" + sourceFilePath + "] failed, cannot get uploadId from response header");

			try (FileInputStream fileInputStream = new FileInputStream(file)){
				// Files of up to 2 MiB go in one PUT; 1000 bytes gives the range 0-999. A
				// zero-byte file sends an empty body with the range "0--1".
				if(fileSize <= CHUNK_SIZE) {
					byte[] bytes = new byte[(int)fileSize];
					fileInputStream.read(bytes, 0, (int)fileSize);
					sendPutToUploadFile(uploadId, 0, fileSize - 1, bytes);
				}else {
					// For a 5 MiB file the ranges are 0-2097151, 2097152-4194303 and
					// 4194304-5242879. The last buffer is reduced to 1 MiB.
					long start = 0;
					long end = CHUNK_SIZE;
					byte[] bytes = new byte[(int) CHUNK_SIZE];

					while (fileInputStream.read(bytes) != -1) {
						sendPutToUploadFile(uploadId, start, end - 1, bytes);
						start += CHUNK_SIZE;
						end += CHUNK_SIZE;
						if (end > fileSize)
							end = fileSize;
						long byteSize = end - start;
						// After the last chunk, byteSize is zero or less, so the buffer is kept
						// and the next read returns -1, which ends the loop.
						if(byteSize > 0)
							bytes = new byte[(int) byteSize];
					}
				}
			}
		}else {
			// A missing path and a directory are both rejected here.
			throw new ResourceNotFoundRequestException(sourceFilePath);
		}
	}

	/**
	 * end is inclusive, and the header has no unit prefix. uploadId is appended without encoding.
	 */
	public void sendPutToUploadFile(String uploadId, long start, long end, byte[] bytes) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Range", start + "-" + end);
		String path = "/fileuploader/upload?uploadId=" + uploadId;
		ResponseEntity entity = httpClient.sendHttpRequest(path, bytes, HttpMethod.PUT, headers);
		validateResponse(entity, path);
	}

	public String getNodesInfo() {
		String path = "/v1/catalog/nodes";
		ResponseEntity entity = httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
		validateResponse(entity, path);
		return entity.getBody();
	}

	/**
	 * Utility method to encode each segment of the contentPath for constructing
	 * the URL for content-server calls.
	 *
	 * @param contentPath
	 *            relative path of the file
	 * @return URL encoded contentPath
	 */
	protected String getEncodedContentPath(String contentPath) {
		// For example, "my dir/a+b.png" becomes "my%20dir/a%2Bb.png". URLEncoder turns a literal
		// "+" into %2B, so the later "+" replacement only hits spaces. A leading "/" is kept, but
		// split() drops trailing empty segments, so "a/b/" becomes "a/b".
		try {
			String[] dirs = contentPath.split("/");
			for (int i = 0; i < dirs.length; i++) {
				dirs[i] = URLEncoder.encode(dirs[i], "utf-8");
			}
			return String.join("/", dirs).replaceAll(SPACE_FORM_URLENCODED, SPACE_SEGMENT_URLENCODED);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported on every JVM, so this is not expected to happen.
			throw new RequestException("failed to encode the contentPath: " + contentPath, e);
		}
	}

	/**
	 * Validates the response of a Request against the content-server.
	 *
	 * @param entity response entity containing the data
	 * @param uri the URI being accessed
	 */
	private void validateResponse(ResponseEntity entity, String uri) {
		// A 404 is mapped before the generic check so that callers can tell a missing resource
		// apart from other failures.
		if (entity.getStatusCode() == 404) {
			throw new ResourceNotFoundRequestException(uri);
		}

		httpClient.validateResponse(entity);
	}

	// web-service calls below.
	/**
	 * Sends a call to FileManager web-service.
	 *
	 * @param uID
	 *            unique-id of the operation
	 * @param params
	 *            parameters for the web-service
	 * @return response body as a map.
	 */
	public Map<String, String> invokeFileManager(String uID, Map<String, String> params) {
		return httpClient.sendWPCLRequest("filemanager/services/FileSubsystemWebservice", uID, params);
	}

	/**
	 * Sends a call to ImageMagick web-service.
	 *
	 * @param uID
	 *            unique-id of the operation
	 * @param params
	 *            parameters for the web-service
	 * @return response body as a map.
	 */
	public Map<String, String> invokeImageMagick(String uID, Map<String, String> params) {
		return httpClient.sendWPCLRequest("imagemagick/services/ImageMagickWebService", uID, params);
	}

	/**
	 * Sends a call to FFmpeg web-service.
	 *
	 * @param uID
	 *            unique-id of the operation
	 * @param params
	 *            parameters for the web-service
	 * @return response body as a map.
	 */
	public Map<String, String> invokeFFmpeg(String uID, Map<String, String> params) {
		return httpClient.sendWPCLRequest("ffmpeg/services/FfmpegWebservice", uID, params);
	}

}
