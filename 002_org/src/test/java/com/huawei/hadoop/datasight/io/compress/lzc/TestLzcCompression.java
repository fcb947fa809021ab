/*
 * Round-trips one short string through the codec that CompressionCodecFactory resolves by class
 * name, writing the compressed bytes to a file named testlzc in the working directory and reading
 * them back. The output stream is closed before reading so that all compressed data reaches the
 * file.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.junit.Assert;
import org.junit.Test;

public class TestLzcCompression {
   
    @Test
    public void testCompression() throws IOException{
        String toWrite = "This String is used to test lzc compression";
        File file = new File("testlzc");
        
        Configuration conf = new Configuration();
        CompressionCodecFactory factory = new CompressionCodecFactory(conf);
        CompressionCodec codec = factory.getCodecByClassName(
                "com.huawei.hadoop.datasight.io.compress.lzc.ZCodec");
        
        CompressionOutputStream codecOutStream =
                codec.createOutputStream(new FileOutputStream(file));
        codecOutStream.write(toWrite.getBytes());
        codecOutStream.close();
        CompressionInputStream codecInStream = 
                codec.createInputStream(new FileInputStream(file));
        // Sized to the original byte count; the test relies on a single read call filling it, and
        // the assertion fails if fewer bytes arrive.
        byte[] buff = new byte[toWrite.getBytes().length];
        codecInStream.read(buff);
        codecInStream.close();
        Assert.assertArrayEquals(buff, toWrite.getBytes());

    }

}
