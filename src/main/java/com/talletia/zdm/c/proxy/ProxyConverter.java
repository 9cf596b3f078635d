/*
 * Maps a ProxyConfig to a java.net.Proxy: a null config or type 1 gives null, type 2 an HTTP
 * proxy, type 3 a SOCKS proxy, and any other type Proxy.NO_PROXY.
 */
package com.talletia.zdm.c.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * 代理配置转换工具类
 * 设计目的：将ProxyConfig转换为原生Java Proxy对象；
 * 核心逻辑：根据代理类型转换为对应的java.net.Proxy.Type，并创建不可解析的套接字地址
 */
public class ProxyConverter {

    /**
     * 将ProxyConfig转换为java.net.Proxy对象
     * 核心逻辑：
     * 1. 代理配置为空或类型为无代理（1）时，返回null；
     * 2. 类型2适配为HTTP，类型3适配为SOCKS；
     * 3. 创建不可解析的InetSocketAddress，仅保存地址和端口信息
     * @param config 代理基础配置
     * @return java.net.Proxy对象（无代理时返回null）
     */
    public static Proxy toProxy(ProxyConfig config) {
        // 空值/无代理类型直接返回null
        if (config == null || config.getType() == 1) {
            // Callers must handle this null separately from NO_PROXY; for example, type 1 returns
            // null, while type 4 returns NO_PROXY.
            return null;
        } // if

        // 默认直连类型
        Proxy.Type type = Proxy.Type.DIRECT;

        // 适配不同代理类型
        switch (config.getType()) {
            case 2:
                type = Proxy.Type.HTTP;
                break;
            case 3:
                type = Proxy.Type.SOCKS;
                break;
            default:
                // 非HTTP/SOCKS类型直接返回直连代理
                return Proxy.NO_PROXY;
        } // switch

        // 创建不可解析的套接字地址，仅保存地址和端口信息
        InetSocketAddress address = InetSocketAddress.createUnresolved(config.getUrl(), config.getPort());

        // The address is created unresolved, so no DNS lookup happens during conversion.
        return new Proxy(type, address);
    } // toProxy
}
