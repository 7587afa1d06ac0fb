/*
 * Declares one method through which implementers receive an integer payment result.
 */
package com;

/**
 * 短信计费回调
 */
public interface SmsPay {
    public void updateSmsPay(int result);
}
