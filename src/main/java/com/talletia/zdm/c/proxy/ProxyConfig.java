package com.talletia.zdm.c.proxy;

/**
 * 代理基础配置类
 * 设计目的：封装代理服务器的核心参数，支持不同代理类型的配置；
 * 核心逻辑：区分代理类型，提供通用的代理参数设置与比较方法
 */
public class ProxyConfig {
    // 代理服务器地址
    protected String url;
    // 代理服务器端口
    protected int port;
    // 代理认证用户名
    protected String username;
    // 代理认证密码
    protected String password;
    // 代理类型（1：无代理，2：HTTP，3：SOCKS）
    protected final int type;

    /**
     * 构造方法
     * @param type 代理类型：1为无代理，2为HTTP，3为SOCKS
     */
    public ProxyConfig(int type) {
        this.type = type;
    } // ProxyConfig

    /**
     * 计算对象哈希值（处理null值）
     * 核心逻辑：空值返回0，非空调用对象自身hashCode
     * @param obj 目标对象
     * @param <T> 泛型类型
     * @return 对象哈希值
     */
    private <T> int hashOf(T obj) {
        // Unset url, username or password count as 0, so hashCode does not throw on a partly
        // filled config.
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * 安全的对象比较方法（处理null值）
     * 核心逻辑：双null相等，一null不等，否则调用equals方法
     * @param a 对象A
     * @param b 对象B
     * @param <T> 泛型类型
     * @return 比较结果
     */
    private <T> boolean safeEquals(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 获取代理类型
     * @return 代理类型
     */
    public int getType() {
        return type;
    } // getType

    /**
     * 设置代理端口（链式调用）
     * @param port 端口号
     * @return 当前配置对象
     */
    public ProxyConfig setPort(int port) {
        // No range check happens here; an out-of-range port only fails when it is converted to a
        // socket address.
        this.port = port;
        return this;
    } // setPort

    /**
     * 设置代理服务器地址（链式调用）
     * @param url 服务器地址
     * @return 当前配置对象
     */
    public ProxyConfig setUrl(String url) {
        this.url = url;
        return this;
    } // setUrl

    /**
     * 获取代理服务器地址
     * @return 服务器地址
     */
    public String getUrl() {
        return url;
    } // getUrl

    /**
     * 获取代理端口号
     * @return 端口号
     */
    public int getPort() {
        return port;
    } // getPort

    /**
     * 重写equals方法：比较代理配置是否相等
     * 核心逻辑：先比较引用，再比较类型，最后比较核心参数（类型/端口/地址/用户名/密码）
     * @param obj 待比较对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } // if

        // instanceof also makes a null argument return false, and lets a subclass instance equal a
        // base config with the same fields.
        if (!(obj instanceof ProxyConfig)) {
            return false;
        } // if

        ProxyConfig target = (ProxyConfig) obj;
        // Credentials take part, so two configs differing only in username or password are
        // unequal.
        return this.type == target.type
               && this.port == target.port
               && safeEquals(this.url, target.url)
               && safeEquals(this.username, target.username)
               && safeEquals(this.password, target.password);
    } // equals

    /**
     * 重写hashCode方法：保证与equals方法一致性
     * 核心逻辑：基于核心参数累加计算哈希值
     * @return 哈希值
     */
    @Override
    public int hashCode() {
        // Each step computes hash*32 plus the field's hash, with int overflow simply wrapping. For
        // example, type 2 gives 546, and port 8080 then gives 546*32+8080 = 25552. The fields
        // match those in equals, so equal configs always hash alike.
        int hash = 527 + type + 17;
        hash = hash + (hash * 31 + port);
        hash = hash + (hash * 31 + hashOf(url));
        hash = hash + (hash * 31 + hashOf(username));
        hash = hash + (hash * 31 + hashOf(password));
        return hash;
    } // hashCode

    /**
     * 重写toString方法
     * 核心逻辑：拼接代理核心参数为字符串
     * @return 代理配置字符串
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Type: ").append(type)
          .append(", Url: ").append(url)
          .append(", Port: ").append(port)
          .append(", Username: ").append(username)
          .append(", Pwd: ").append(password);
        return sb.toString();
    } // toString
}
