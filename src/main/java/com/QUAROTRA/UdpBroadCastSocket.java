/*
 * Runs the broadcast leg of the configuration exchange on UDP port 10000. createUdp stores the
 * addresses and callback in static fields and builds one instance, whose constructor binds the
 * port and turns broadcast on only for 255.255.255.255. send fires each packet from its own
 * thread. receive waits on another thread for a reply whose first byte equals
 * smartConfig.random_data, while checkTimeout spins on a third thread until that reply arrives or
 * 60 seconds pass. Every instance shares the static socket, buffers and callback, so
 * closeUdpSocket acts on whichever socket was bound last.
 */
package com.QUAROTRA;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpBroadCastSocket
{
	private static InetAddress ipAddress ;
	private static InetAddress destAddress;
	private static DatagramSocket Socket; 
	private static byte [] receiveData;
	private static byte [] sendData;
	private static UdpBroadCastSocket udpSocket= null;	
	private static final int PORT = 10000;
	private static long beginTime, currentTime;
	
	/**
	 * Returns the instance from the latest createUdp, or null once closeUdpSocket has run.
	 */
	public static  UdpBroadCastSocket getInstance()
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
	
    public static UdpBroadCastSocket createUdp(InetAddress ipAddr,InetAddress destAddr, UdpCallBackIf callback) 
    {	

        try {     
        	// The 60 second window checked by checkTimeout starts here, at creation, not when
        	// receive starts.
        	beginTime = System.currentTimeMillis(); 
    		ipAddress = ipAddr;
    		// destAddress must be set before the constructor runs, because the constructor reads
    		// it to decide on broadcast; setting it only afterwards would leave broadcast off.
    		destAddress = destAddr;

        	udpSocket = new UdpBroadCastSocket();
        	udpSocket.setIpAddr(ipAddr);
        	udpSocket.setDestAddr(destAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        udpCallback = callback;
        return udpSocket;
       
    }
    public UdpBroadCastSocket()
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
    /**
     * Closing the shared socket makes a receive() call blocked on it throw, which ends that
     * listening loop; clearing the reference makes getInstance return null.
     */
    public void closeUdpSocket()
	{
		if (udpSocket != null) {
			/* close socket*/
			Socket.close();
			udpSocket = null;
		}
	}
       
    /**
     * Returns as soon as the sending thread starts, so the packet may not have left yet; the lock
     * covers only starting the thread.
     */
    public synchronized void send(final byte[] data) 
    {
		new Thread() {
	         public void run() {
            	try {
            		/* create a udp packet with data */
	        		DatagramPacket   packet = new DatagramPacket(data, data.length, destAddress, PORT);
	        		/*send udp packet */
					Socket.send(packet);
				} catch (Exception e) {
					e.printStackTrace();
				}   	
	         }
	    }.start();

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


			                try{
				                Socket.receive(rcvdp);
			                }catch(Exception e){
		               		 e.printStackTrace();
		               		  break;
			                }
			               
			                byte[] rcvData = rcvdp.getData();
			                setReceiveData(rcvData);
			                // getData returns the whole 1024 byte buffer, and only byte 0 is
			                // compared: with random_data 42, a reply starting with 42 sets the
			                // flag, reports 42 and stops listening, while any other packet is
			                // stored and the loop waits for the next one.
			                if(rcvData[0] == smartConfig.random_data){
				                receiveOkFlag = true;
				                udpCallback.udp_appConfigAck(rcvData[0]);
			                	break;
			                }

	            		}
	            
					} catch (Exception e) {
						e.printStackTrace();
					}   	
		         }
		    }.start();		
    }

    /**
     * Volatile so the timeout thread sees the receive thread's write without locking.
     */
    volatile boolean receiveOkFlag = false;
    synchronized void checkTimeout()
    {
			new Thread() {
		         public void run() {
		            try {
		            	 /*check time out when 60 seconds*/ 
		        		while(true)
		        		{
		        			if(receiveOkFlag == true)
		        				break;
		            		currentTime = System.currentTimeMillis();

		        			// Busy loop with no sleep; it ends either on the flag or after 60000
		        			// ms, when -1 is reported to the callback in place of a check value.
		        			if((currentTime - beginTime)>60000)
		        			{
				        		udpCallback.udp_appConfigAck(-1);
		        				break;
		        			}
		        		}
					} catch (Exception e) {
						e.printStackTrace();
					}   	
		         }
		}.start();		
    }
    public static int byteArrayToInt(byte[] b) {
    	int value= 0;
        for (int i = 0; i < 4; i++) {
            value |= b[i];
            value <<=  8;
        } 
        return value;
    }
}
