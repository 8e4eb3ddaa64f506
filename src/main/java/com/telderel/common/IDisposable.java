/*
 * Declares one no-argument dispose method for implementing types to provide.
 */
package com.telderel.common;

public interface IDisposable
{
    public void dispose();
}
