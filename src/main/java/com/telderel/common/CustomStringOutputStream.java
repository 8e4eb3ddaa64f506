/*
 * Collects bytes written to it as text in an in-memory buffer, then lets callers read that text
 * back line by line. hasNextLine finds the next newline after the read pointer and caches its
 * index for nextLine to use. moveToStart rewinds reading to the beginning without discarding text.
 */
package com.telderel.common;

import java.io.IOException;
import java.io.OutputStream;

public class CustomStringOutputStream extends OutputStream
{

    private final StringBuilder mBuilder = new StringBuilder();
    private int mPointer = 0;
    private int mIndexNextLine = 0;

    @Override
    public void write(int oneByte) throws IOException
    {
        // Each byte becomes one char, so multi-byte characters are not combined.
        mBuilder.append((char)oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        mBuilder.append(new String(buffer));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        String text = new String(b, off, len);
        mBuilder.append(text);
    }

    public void moveToStart()
    {
        mPointer = 0;
    }

    public boolean hasNextLine()
    {
        // Text after the last newline is never reported as a line.
        return mPointer < mBuilder.length() && (mIndexNextLine = mBuilder.indexOf("\n",mPointer)) >= 0;
    }

    public String nextLine()
    {
        String line;
        if (mIndexNextLine > mPointer)
        {
            line = mBuilder.substring(mPointer, mIndexNextLine);
            mPointer = mIndexNextLine + 1;
        }
        else
        {
            mIndexNextLine = mBuilder.indexOf("\n", mPointer );
            line = mBuilder.substring(mPointer, mIndexNextLine);
            mPointer = mIndexNextLine + 1;
        }
        return line;
    }
}
