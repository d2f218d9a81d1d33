package com.fennoria.library.base;

/**
 * EventBus 消息基类
 */
public abstract class BaseMessageEvent {
}
