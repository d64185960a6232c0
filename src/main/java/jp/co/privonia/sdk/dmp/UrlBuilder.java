package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL を段階的に構築します。
 */
class UrlBuilder {
    private String baseUrl;
    private Map<String, String> params;

    /**
     * 引数で指定したベース URL を使用し、インスタンスを構築します。
     *
     * @param baseUrl ベース URL
     */
    public UrlBuilder(String baseUrl) {
        // LinkedHashMap keeps insertion order; re-adding a key keeps its original position.
        this.params = new LinkedHashMap<String, String>();
        this.baseUrl = (baseUrl != null) ? baseUrl : "";
    }

    /**
     * 引数で指定された文字列を URL エンコードします。
     * 引数が null の場合は空文字列が返却されます。
     *
     * @param s URL エンコードする文字列
     * @return エンコードされた文字列
     */
    private String encode(String s) {
        // null becomes "", so a null value yields "key=". Non-null keys and values are encoded as
        // UTF-8, with a space becoming "+".
        if (s == null) {
            s = "";
        } else {
            try {
                s = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 がサポートされていない処理系の場合は例外が発生するが
                // 引数をそのまま使用する。
            }
        }
        return s;
    }

    /**
     * URL オブジェクトを返します。
     *
     * @return 構築された URL
     */
    public URL toUrl() throws MalformedURLException {
        // Throws MalformedURLException when the base is empty or has no protocol.
        return new URL(toString());
    }

    /**
     * GET パラメータを URL に追加します。
     * 既に同じキーを持ったパラメータが追加されている場合は上書きされます。
     *
     * @param key   パラメータのキー
     * @param value パラメータの値
     */
    public UrlBuilder addParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * 文字列表現された URL を返します。
     *
     * @return 文字列に変換された URL
     */
    @Override
    public String toString() {
        String url;

        // Without parameters the base is returned with no '?'.
        if (this.params.isEmpty()) {
            url = this.baseUrl;
        } else {
            StringBuilder builder = new StringBuilder(this.baseUrl);
            builder.append("?");
            for (Map.Entry<String, String> entry : this.params.entrySet()) {
                builder.append(encode(entry.getKey()));
                builder.append("=");
                builder.append(encode(entry.getValue()));
                builder.append("&");
            }
            builder.setLength(builder.length() - 1);
            url = builder.toString();
        }

        return url;
    }
}
