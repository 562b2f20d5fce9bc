/*
 * Opens a TCP socket on a pool thread, then starts a reader loop on another pool thread that
 * decodes incoming bytes as UTF-8 and posts each chunk to mHandler as a message with what 1001 and
 * the text in obj. sendData writes through the shared mSocket, so it depends on a connect call
 * having assigned it first. isConnect turns true once a socket is created and false when release
 * closes it, and that close also lets the reader loop end.
 */
package com.soltevel.coslock.utils

import android.os.Handler
import android.os.Message

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.nio.charset.Charset

class TcpClient2(private val ip: String, private val mPort: Int, private val mHandler: Handler) {

    private var mSocket: Socket? = null

    private var isConnect = false

    fun connectServer() {
        ThreadPoolManager.getInstance().execute {
            try {
                LogUtil.d(TAG, "client:连接服务器ip == |$ip| port == |$mPort| ")
                // The socket is opened to host from the companion object; ip only appears in the
                // log line above.
                mSocket = Socket(host, mPort) //TCP的连接
                LogUtil.d(TAG, "client:连接服务器成功 ")
                isConnect = true
                readData()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    fun connectServerAndSendData(str: String) {
        ThreadPoolManager.getInstance().execute {
            try {
                LogUtil.d(TAG, "client:连接服务器ip == |$ip| port == |$mPort| ")
                mSocket = Socket(host, mPort) //TCP的连接
                LogUtil.d(TAG, "client:连接服务器成功 ")
                isConnect = true
                // Sending before readData means the write is queued on the pool before the reader
                // loop starts, though sendData runs it on a separate thread.
                sendData(str)

                readData()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }


    private fun readData() {
        //接收服务器端回传回来的数据
        ThreadPoolManager.getInstance().execute(Runnable {
            // Closing mIs in the finally block also closes the socket, as closing a Socket's input
            // stream does, so one end of stream or IOException normally ends this outer loop too.
            while (!mSocket!!.isClosed) {
                var mIs: DataInputStream? = null//用于读取服务器端返回的数据
                try {
                    var len: Int
                    mIs = DataInputStream(mSocket!!.getInputStream())
                    val reader = InputStreamReader(mIs, Charset.forName("utf-8"))//将收到的字节按UTF-8解码为字符串
                    val inBuf = CharArray(1024)//inBuf是用来存放收到的数据缓存，其大小可以自己设定
                    while (true) {
                        len = reader.read(inBuf)
                        // read returns -1 when the server closes its side, which breaks out and
                        // leads to the close in finally.
                        if (len <= 0) {
                            break
                        }
                        // Each read of up to 1024 characters becomes one message, so a 1500-character reply
                        // may arrive as 1024 + 476.
                        val result = String(inBuf, 0, len)
                        LogUtil.d(TAG, "TCP data ==== $result")

                        val message = Message()
                        message.obj = result
                        // Receivers tell TCP replies apart by what 1001 and cast obj to String.
                        message.what = 1001
                        mHandler.sendMessage(message)
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        mIs?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * 向服务器端发送数据
     */
    fun sendData(str: String) {
        LogUtil.d(TAG, "client:发送数据：$str")
        ThreadPoolManager.getInstance().execute {
            try {
                // Requires a prior connect; if mSocket is still null the !! throws
                // NullPointerException, which the IOException catch does not handle. toByteArray
                // encodes as UTF-8, matching the reader's decoding.
                val out = DataOutputStream(mSocket!!.getOutputStream())
                out.write(str.toByteArray())
                out.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    fun release() {
        if (mSocket != null) {
            try {
                mSocket!!.close()
                LogUtil.d(TAG, "TCP释放成功")
                // isConnect is cleared only when close succeeds; a null socket leaves the flag
                // unchanged.
                isConnect = false
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    val connectStatus: Boolean
        get() = isConnect

    companion object {

        private val TAG = "TcpClient2"

        /** The relay's host comes from the coslock.relay.host setting, which points at this machine. */
        private val host: String get() = System.getProperty("coslock.relay.host", "127.0.0.1")!!
    }
}
