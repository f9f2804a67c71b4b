/*
 * Reads lines that end only at "\r\n", keeping the terminator in the returned string, by running a
 * small state machine over single characters from BufferedReader. A lone "\r" or "\n" is kept as
 * ordinary text. A line that is cut off by end of data yields null, so its characters are dropped.
 */
package com.belrofen.ps.netcruise.md.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * 按"\r\n"分行读取，返回的行包含行终止符；行未结束时数据结束则返回null
 */
public class WinStyleLineReader extends BufferedReader {
    //INIT
    private static final int INIT = 0;

    //normal state
    private static final int NORMAL = 1;

    //read '\r'
    private static final int READCR = 2;

    //finish one line
    private static final int FINISH = 3;


    private static final int BUFSIZE = 8192;


    /**
     * Reset at the start of every readLine(), so it carries nothing between lines.
     */
    private int state;

    /**
     * Used only as the initial capacity of the line buffer.
     */
    private int size;


    public WinStyleLineReader(Reader in) {
        super(in,BUFSIZE);
        size = BUFSIZE;
    }


    public WinStyleLineReader(Reader in, int size) {
        super(in, size);
        this.size = BUFSIZE;
    }


    public String readLine() throws IOException {
        char c;
        state = INIT;

        // 从输入流读取的字符
        StringBuffer result = new StringBuffer(size);

        // 最先读取一个字符，可能的数据结束
        if ( (char) -1 == (c = (char) super.read())) {
            return null;
        }

        // 读入第一个字符，如果是回车，则将其写入字符缓存
        if ('\r' == c) {
            result.append(c);
            state = READCR;
        }
        // 其他字符，这是正常的字符，则写入字符缓存
        else {
            result.append(c);
            state = NORMAL;
        }

        // 退出循环条件为退出状态
        while (FINISH != state) {
            // 读取一个字符
            c = (char) super.read();
            // 数据结束
            if ( (char) -1 == c) {
                // End of data before "\r\n" discards the partial line: "abc" with no terminator
                // gives null.
                return null;
            }

            // 写入字符缓存
            result.append(c);

            // 状态转换
            switch (state) {
                // 正常状态
                case NORMAL:
                    // 首先，如果是回车符，则转入状态2,其他什么也不做
                    if ('\r' == c) {
                        state = READCR;
                    }
                    break;

                // 回车状态
                case READCR:
                    // 如果下一个字符是换行符，则认为正常结束;又一个回车符保持本状态,否则状态返回到1
                    if ('\n' == c) {
                        // Example "a\r\r\nb": 'a' sets NORMAL, the first '\r' moves to READCR, the
                        // second stays there, and '\n' finishes with "a\r\r\n", leaving 'b' for
                        // the next call.
                        state = FINISH;
                    } else if ('\r' != c) {
                        // In "x\ry", the 'y' after '\r' returns to NORMAL, so the '\r' stays
                        // inside the line.
                        state = NORMAL;
                    }
                    break;

                default:
                    break;
            }
        }

        return result.toString();
    }


    public void close() throws IOException {
        super.close();
    }

}
