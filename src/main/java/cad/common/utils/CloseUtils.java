/*
 * Closes any number of streams in turn, skipping nulls and printing an IOException without
 * stopping, so the later ones still get closed.
 */
package cad.common.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 关闭 IO 流。
 */
public class CloseUtils {

    public static void closeIO(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
