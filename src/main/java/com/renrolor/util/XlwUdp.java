/*
 * Background thread that receives UDP datagrams on one socket and reports each one's sender
 * address, port and length to a listener. Sends use the same socket. SocketSend opens it lazily if
 * needed, so replies arrive on the port the request went out from. The receive loop idles in 10 ms
 * steps until both a socket and a listener exist. After an I/O error it reopens the socket, and on
 * exit it closes it.
 */
package com.renrolor.util;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class XlwUdp extends Thread
{
    public interface XlwUdpListener
    {
        void onReceive(String peerHost,int peerPort,byte[] data,int length);
    }

    private XlwUdpListener m_listener = null;
    public void SetXlwUdpListener(XlwUdpListener value) { m_listener = value; }


    private volatile DatagramSocket m_socketUdp = null;

    private volatile Boolean m_bRunning = true;
    public void SetRunning(Boolean value) { m_bRunning = value; }

    private int m_localPort = 0;


    public XlwUdp()
    {
    }




    /**
     * Records the port and drops the current socket, so the next open binds to that port. A port
     * of 0 lets the system pick one.
     */
    private void BindPort(int port)
    {
        m_localPort = port;
        SocketClose();
    }


    private boolean SocketOpen()
    {
        try
        {
            if (m_socketUdp != null)
            {
                m_socketUdp.close();
            }

            if (m_localPort == 0)
                m_socketUdp = new DatagramSocket();
            else
                m_socketUdp = new DatagramSocket(m_localPort);

            // With a 1 ms timeout, receive throws often. A timeout keeps the socket, so replies
            // still reach the local port the request went out from.
            m_socketUdp.setSoTimeout(1);
        }
        catch(IOException ex)
        {
            SocketClose();
            return false;
        }
        return true;
    }

    private void SocketClose()
    {
        try
        {
            if (m_socketUdp != null)
            {
                m_socketUdp.close();
            }
            m_socketUdp = null;
        }
        catch(Exception ex)
        {

        }
    }

    public boolean SocketSend(String peerHost,int peerPort,byte[] data,int length)
    {
        try
        {
            DatagramSocket socket = m_socketUdp;
            // Copied to a local so a concurrent close cannot null it between the checks and the
            // send.
            if (socket == null)
            {
                SocketOpen();
                socket = m_socketUdp;
            }

            if (socket == null)
            {
                return false;
            }
            // Resolving a host name here may block. A lookup failure is an IOException and returns
            // false.
            InetAddress peerAddr = InetAddress.getByName(peerHost);
            DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr, peerPort);
            socket.send(aPacket);

        }
        catch (IOException ex)
        {
            return false;
        }
        return true;
    }

    public boolean SocketSend(String peerHost,int peerPort,String cmd)
    {
        byte[] data = cmd.getBytes();
        return SocketSend(peerHost,peerPort,data,data.length);
    }

    @Override
    public void run()
    {

        // One buffer and one packet are reused for every receive. The listener must copy the data
        // before returning, or the next datagram overwrites it.
        byte[] bufferRecv = new byte[2048];
        DatagramPacket packet = new DatagramPacket(bufferRecv, bufferRecv.length);

        while (m_bRunning)
        {
        	if (m_socketUdp == null || m_listener == null)
            {
                SystemClock.sleep(10);
                continue;
            }

            try {
                m_socketUdp.receive(packet);

                String peerHost = packet.getAddress().getHostAddress();
                int peerPort = packet.getPort();

                if (m_listener != null)
                {
                    m_listener.onReceive(peerHost, peerPort, bufferRecv, packet.getLength());
                }

            } catch (SocketTimeoutException e) {
            } catch (IOException e) {

                // Reopens after a real error. If reopening fails, the socket stays null and the
                // loop idles until a send opens it again.
                SocketClose();
                SocketOpen();
            }

        }
        SocketClose();
    }
}
