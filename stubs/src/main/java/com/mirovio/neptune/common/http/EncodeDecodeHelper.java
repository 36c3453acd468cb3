package com.mirovio.neptune.common.http;

import java.util.Base64;

/** Stand-in for the platform HTTP library's content decoding. */
public class EncodeDecodeHelper {

    public byte[] decodeImageContent(String base64Content) {
        return Base64.getMimeDecoder().decode(base64Content);
    }
}
