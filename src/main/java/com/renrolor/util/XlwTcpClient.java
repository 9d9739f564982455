/*
 * Background thread that holds one TCP connection to a configurable peer and reconnects whenever
 * the socket is missing or closed. On each pass it sends the pending request buffer, if any, then
 * does a read with a 1 ms timeout and hands each non-empty chunk to the listener, tagged with
 * m_mac. Other threads queue a request by filling m_requestBuffer and m_requestLength. The loop
 * reads them inside synchronized(this), so writers should hold the same lock. SetPeer and
 * SetRunning steer the loop from outside.
 */
package com.renrolor.util;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class XlwTcpClient extends Thread
{
    public interface XlwTcpClientListener
    {
        void onReceive(String mac,byte[] data,int length);
    }

    private XlwTcpClientListener m_listener = null;
    /**
     * The listener is called on this thread and receives the shared receive buffer, so it should
     * copy the bytes before returning.
     */
    public void SetXlwTcpClientListener(XlwTcpClientListener value) { m_listener = value; }

    private volatile Boolean m_bRunning = true;
    public void SetRunning(Boolean value) { m_bRunning = value; }

    private volatile Socket m_socket = null;
    public String m_mac = "";

    private String m_peerHost = "192.168.2.3";
    private int m_peerPort = 5000;

    /**
     * A request is pending while m_requestLength is non-zero. It is cleared only after a
     * successful send, so a failed send retries on the next pass.
     */
    public byte[] m_requestBuffer = new byte[1024];
    public int m_requestLength = 0;
    public long m_requestTick = 0;

    public long m_aliveTick = 0;


    /**
     * The MAC is always updated, but only a changed host or port closes the socket. The run loop
     * then reconnects to the new peer.
     */
    public void SetPeer(String mac,String host,int port)
    {
        m_mac = mac;
        if(m_peerHost.equals(host) && m_peerPort == port) return;

        m_peerHost = host;
        m_peerPort = port;

        SocketClose();
    }

    public boolean SocketIsConnected()
    {
        // The field is copied once so that a concurrent SocketClose cannot null it between the
        // checks.
        Socket socket = m_socket;
        if(socket == null)
            return false;
        if(socket.isClosed())
            return false;

        return socket.isConnected();
    }



    /**
     * Connection attempts time out after 100 ms. The 1 ms read timeout keeps SocketRecv from
     * blocking, so pending requests still go out promptly.
     */
    private boolean SocketConnect()
    {
        if(m_peerHost == null || m_peerHost == "")return false;
        if(m_peerPort == 0) return false;

        if(m_socket != null)
        {
            SocketClose();
        }
        Socket socket = m_socket = new Socket();

        try {
            socket.connect(new InetSocketAddress(m_peerHost,m_peerPort), 100);
            socket.setSoTimeout(1);
        } catch (IOException e) {
            SocketClose();
            return false;
        }
        return true;
    }

    public void SocketClose()
    {
        try {
            if(m_socket != null)
            {
                m_socket.close();
            }
            m_socket = null;
        }
        catch (Exception ex){
        }
    }

    /**
     * Connects on demand if the link is down. Any write failure closes the socket so the run loop
     * starts over with a fresh connection.
     */
    private boolean SocketSend(byte[] data,int length)
    {
        try {
            if(SocketIsConnected() == false && SocketConnect() == false )
                return false;

            m_socket.getOutputStream().write(data,0,length);
            m_socket.getOutputStream().flush();

        }catch (Exception e)
        {
            SocketClose();
            return false;
        }
        return true;
    }

    private boolean SocketSend(String cmd)
    {
        byte[] content = cmd.getBytes();
        return SocketSend(content,content.length);
    }


    private int SocketRecv(byte[] data)
    {
        try {
            Socket socket = m_socket;
            if(socket == null)return 0;

            return socket.getInputStream().read(data);
        }
        catch (SocketTimeoutException e)
        {
            // A read timeout counts as "no data" and not as a disconnect.
            return 0;
        }
        catch (IOException e)
        {
            // A real read error, such as a reset, ends the connection like -1 does.
            return -1;
        }
    }

    @Override
    public void run()
    {

        byte[] bufferRecv = new byte[2048];

        while (m_bRunning)
        {
            if (!SocketIsConnected())
            {
                if (!SocketConnect())
                {
                    // Waits 10 ms between failed connection attempts instead of spinning.
                    SystemClock.sleep(10);
                    continue;
                }
                else
                {
                    Log.v("xlw",String.format("connect success %s:%d...wait data len=%d",m_peerHost,m_peerPort,m_requestLength));

                }
            }
            synchronized (this)
            {
                if (m_requestLength != 0)
                {
                    if (SocketSend(m_requestBuffer, m_requestLength))
                    {
                        m_requestLength = 0;
                        m_requestTick = 0;
                    }
                }
            }

            int iRet = SocketRecv(bufferRecv);
            // -1 means the peer closed the stream or a read failed. Close now so the next pass
            // reconnects.
            if (iRet < 0)
            {
                SocketClose();
                continue;
            }
            else if (iRet == 0)
            {
                continue;
            }

            String tmp = new String(bufferRecv,0,iRet);
            // A whole read equal to this notify line is dropped. It is not filtered if it arrives
            // merged with other data.
            if (tmp.equals("xcmd_notify::event=null,\r\n"))
            {
                continue;
            }

            if (m_listener != null)
            {
                m_listener.onReceive(m_mac,bufferRecv,iRet);
            }
        }
        // Runs after SetRunning(false) ends the loop, so the connection is released when the
        // thread exits.
        SocketClose();
    }
}
