/*
 * Sends single packets to multicast or broadcast addresses on UDP port 20000 and can listen on
 * that port for replies. createUdp stores the destination and callback in static fields before
 * building the instance, because the constructor reads destAddress to decide on broadcast, and the
 * constructor binds port 20000. Socket, addresses and callback are static, so one instance is
 * active at a time and closeUdpSocket must run before the next createUdp can bind the port again.
 */
package com.QUAROTRA;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSocket {

	private static InetAddress ipAddress ;
	private static InetAddress destAddress;
	private static DatagramSocket Socket; 
	private static byte [] receiveData;
	private static byte [] sendData;
	
	private static UdpSocket udpSocket= null;
	
	private static final int PORT = 20000;

	public static  UdpSocket getInstance()
	{
		return udpSocket;
	}

	
	public void setReceiveData (byte [] data)
	{
		receiveData = data;
	}
	
	public byte []getReceiveData ()
	{
		return receiveData ;
	}
	
	public void setSendData (byte [] data)
	{
		sendData = data;
	}
	
	public byte []getSendData ()
	{
		return sendData;
	}
	
	public void setIpAddr (InetAddress ipaddr)
	{
		ipAddress = ipaddr;
	}

		
	public void setDestAddr (InetAddress ipaddr)
	{
		destAddress = ipaddr;
	}
	
	private static UdpCallBackIf udpCallback;
	
    /**
     * The callback is used only by receive, so callers that only send may pass null.
     */
    public static UdpSocket createUdp(InetAddress ipAddr,InetAddress destAddr, UdpCallBackIf callback) 
    {     
        try {      
    		ipAddress = ipAddr;
    		destAddress = destAddr;

        	udpSocket = new UdpSocket();
        	udpSocket.setIpAddr(ipAddr);
        	udpSocket.setDestAddr(destAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        udpCallback = callback;
        return udpSocket;
       
    }
    public UdpSocket()
    {
    	try {
    		/*create datagram socket*/
			Socket =  new DatagramSocket(PORT);
			if( InetAddress.getByName("255.255.255.255").equals(destAddress)) {
				/*setting broadcast socket*/
				Socket.setBroadcast(true);
			}else {
				Socket.setBroadcast(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
     	
    }
    public void closeUdpSocket()
	{
		if (udpSocket != null) {
			/* close socket*/
			Socket.close();
			udpSocket = null;
		}
	}
       
    public synchronized void send(final byte[] data) 
    {
		// Sent on the caller's thread, so the packet has left before the caller closes the
		// socket or creates the next one.
		try {
			/* create a udp packet with data */
			DatagramPacket   packet = new DatagramPacket(data, data.length, destAddress, PORT);
			/*send udp packet */
			Socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    synchronized void receive()
    {
			new Thread() {
		         public void run() {
	            	try {
	            		while(true)
	            		{
			        		byte []buf=new byte[1024];

			                // Prepare to receive data
			                DatagramPacket    rcvdp =new DatagramPacket(buf,buf.length);


			                // A failure here, such as the socket being closed by closeUdpSocket,
			                // ends the listening thread.
			                try{
				                Socket.receive(rcvdp);

			                }catch(Exception e){
		               		 e.printStackTrace();
		               		  return;
			                }
			               
			                byte[] rcvData = rcvdp.getData();
			                setReceiveData(rcvData);
			                // Every packet is reported, with no matching. The first four bytes of
			                // the 1024 byte buffer are decoded, and bytes past the packet's end
			                // are zero because the buffer is new each round.
			                udpCallback.udp_appConfigAck(byteArrayToInt(rcvData));
			              

	            		}
	            
					} catch (Exception e) {
						e.printStackTrace();
					}   	
		         }
		    }.start();		
    }

    public static int byteArrayToInt(byte[] b) {
    	int value= 0;
        // Little-endian: the device's reply carries the check value in its first byte.
        for (int i = 0; i < 4; i++) {
            // Example: bytes 0x2A, 0x01, 0, 0 give 0x2A | 0x0100 = 298. Masking with 0xff keeps a
            // byte such as 0xC8 at 200 instead of sign-extending it. b needs at least four bytes.
            value |= (b[i] & 0xff) << (8 * i);
        } 

        return value;
    }
}
