/*
 * Single-method contract for actions that take a reminder and an issue array and return an issue
 * array.
 */
package com.normenix.service;

import com.normenix.bean.Issue;
import com.normenix.bean.Reminder;

public interface TriggerAction {
    public Issue[] doWork(Reminder reminder, Issue[] report) throws Exception;
}
