package com.efs.sdk.base.core.model;

/**
 * 交给分发器处理的任务
 */
public class Task {
}
