package com.talletia.zdm.c.proxy;

import java.util.Hashtable;

/**
 * 代理传输层抽象接口
 * 设计目的：定义代理传输层的核心能力规范；
 * 核心逻辑：封装传输层的通用操作（请求构建、数据传输、状态管理）
 */
public interface ProxyTransport {

    /**
     * 构建远程调用URL
     * @param sessionId 会话标识
     * @return 远程调用URL
     * @throws HttpException 传输相关异常
     */
    public String buildRequest(String sessionId) throws HttpException; // buildRequest

    /**
     * 设置传输缓冲区大小
     * @param size 缓冲区大小
     */
    public void setBufferSize(int size); // setBufferSize

    /**
     * 执行数据传输
     * @param requestBytes 需要传输的请求二进制数据
     * @return 传输响应二进制数据
     * @throws HttpException 传输相关异常
     */
    public byte[] transform(byte[] requestBytes) throws HttpException; // transform

    /**
     * 获取远程服务URL
     * @return 远程服务URL
     */
    public String getServerUrl(); // getServerUrl

    /**
     * 获取最后错误码
     * @return 错误码整数值
     */
    public int getLastError(); // getLastError

    /**
     * 获取连接状态码
     * @return 连接状态码
     */
    public int getStatus(); // getStatus

    /**
     * 获取字符集编码
     * @return 字符编码字符串
     */
    public String getCharset(); // getCharset

    /**
     * 设置HTTP请求头属性
     * @param headers 自定义请求头键值对
     */
    public void setHeaders(Hashtable<?, ?> headers); // setHeaders

    /**
     * 设置代理认证Token
     * @param token 代理认证Token字符串
     */
    public void setAuthToken(String token); // setAuthToken

    /**
     * 设置用户代理标识
     * @param userAgent User-Agent字符串
     */
    public void setUserAgent(String userAgent); // setUserAgent

    /**
     * 设置默认字符集
     * @param charset 字符编码字符串
     */
    public void setCharset(String charset); // setCharset

    /**
     * 设置连接失败重试次数
     * @param retryCount 重试次数
     */
    public void setRetryCount(int retryCount); // setRetryCount

    /**
     * 传输文本数据
     * @param requestBytes 需要传输的请求文本
     * @return 传输响应字符串数据
     */
    public String fetchText(String requestBytes); // fetchText

    /**
     * 获取同步会话ID
     * @return 同步会话ID字符串
     */
    public String getSessionId(); // getSessionId

    /** POSTs a message body and returns the response body (= transform). */
    public default byte[] post(byte[] body) throws HttpException {
        return transform(body);
    }

    /** HTTP status of the last request (= getStatus). */
    public default int getResponseCode() {
        return getStatus();
    }

    public default void setRetryTimes(int retryTimes) {
        setRetryCount(retryTimes);
    }

    public default String getUrl() {
        return getServerUrl();
    }

    /** Nonce of the server's last challenge (= setAuthToken). */
    public default void setServerNonce(String nonce) {
        setAuthToken(nonce);
    }

    public String getHeader(String name);

    public void setContentType(String contentType);

    public String getContentType();

    public void setUrl(String url);

    public void setMethod(String method);

    public String getMethod();

    public int getRetryTimes();

    /** Sends a text body with the current method and content type; the reply is dropped. */
    public void send(String body) throws HttpException;

    /** Sends a text body (none for GET) and returns the reply as text. */
    public String request(String body) throws HttpException;

    public void setStatus(int status);
}
