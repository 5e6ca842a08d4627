/*
 * Reads text from a file path or an input stream into one string, joining lines with their line
 * breaks removed. Both methods return an empty string instead of throwing when reading fails.
 */
package com.example.om.pccontroller.NetFirewall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextFileReader
{
    /**
     * Static, unlike readStream, which needs an instance; a missing or unreadable file yields an
     * empty string.
     */
    public static String readFile(String srcFile)
    {
        String str = "";
        try
        {
            File file = new File(srcFile);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(fis));
            StringBuilder builder = new StringBuilder();
            try
            {
                String line = null;
                // A file holding "a\nb" yields "ab", since readLine drops the terminators.
                while ((line = buffer.readLine()) != null)
                {
                    builder.append(line);
                }
                buffer.close();
                str = builder.toString();
            } catch (IOException e)
            {
                return str;
            }
        } catch (Exception e)
        {
        }
        return str;
    }

    public String readStream(InputStream stream)
    {
        // Uses the platform default charset; the stream is not closed here, so the caller still
        // owns it.
        BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String str = "";
        try
        {
            String line = null;
            while ((line = buffer.readLine()) != null)
            {
                builder.append(line);
            }
            str = builder.toString();
        } catch (IOException e)
        {
            return str;
        }
        return str;
    }
}
