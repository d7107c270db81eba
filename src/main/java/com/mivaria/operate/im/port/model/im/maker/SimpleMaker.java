package com.mivaria.operate.im.port.model.im.maker;

/**
 * description: 简单对象创建
 * <p>
 */
public interface SimpleMaker<T> {

    /**
     * 创建对象
     */
    T make() throws Exception;
}
