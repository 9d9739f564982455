/*
 * Sends a pre-shared key to nearby devices over UDP multicast and collects their replies. Start
 * pads and encrypts the key, opens a socket on port 25000 and starts a 200 ms timer on the
 * Handler's thread plus a worker thread. The worker repeats send(), which encodes the encrypted
 * key in multicast destination addresses, then a periodic broadcast and a read of any reply.
 * Callers poll chek_data for the latest reply. Stop clears s_thread and waits for the worker to
 * set it back before closing the sockets.
 */
package yhq.jad.easysdk;

import android.os.Handler;

public class EasySdk{

	private volatile boolean s_thread=true;
	private UdpSocket udp=null;
	private UdpSocket broadcast_udp=null;
	private byte []psk=new byte[128];
	private byte []e_psk=new byte[128];
	private int psk_len=0;
	private int broadcast_delay=0;
	private static final int SEND_INTERVAL=10;
	private volatile boolean recv_status=false;
	private byte []read_data=null;
	private Handler handler=new Handler();
	private void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(Exception ex)
		{
			
		}
	}
	public class sendThread implements Runnable{
		@Override
		public void run() {
			while(s_thread)
			{
				try
				{					
					send();
					// broadcast_timer counts broadcast_delay up to 5, one step every 200 ms, so this
					// broadcast goes out about once a second.
					if(broadcast_delay==5)
					{
						broadcast_udp.Send("@LT_EASY_DEVICE@".getBytes(), "255.255.255.255", 55555);
						broadcast_delay=0;
					}
					recv_data();
				}
				catch(Exception ex)
				{
					// An exception ends the thread only once udp is null. Otherwise the loop
					// retries.
					if(udp==null)
						return;
				}
			}
			s_thread=true;//就是为了让Stop()函数等待线程结束
		}
	}
	private void recv_data()
	{
		byte []data=null;
		if(broadcast_udp!=null)
		{			
			data=broadcast_udp.Read();
		}
		if(data!=null)
		{
			// Only the latest reply is kept. A newer one overwrites it before chek_data picks it
			// up.
			read_data=data;
			recv_status=true;
		}

	}
	public byte[] chek_data()
	{
		byte []re_data=null;
		if(recv_status)
		{			
			recv_status=false;			
			// Returns a copy and clears the flag, so each reply is returned once and later calls
			// give null until another arrives.
			re_data=read_data.clone();
		}
		return re_data;
	}
	public void Start(byte []psk_data,int len)
	{
		psk=new byte[128];
		// len must not exceed 128, or the copy throws.
		System.arraycopy(psk_data, 0, psk, 0, len);	
		psk_len=0;// an empty key sends zeros, not the key of a Start before
		e_psk=new byte[128];
		if(len!=0)
		{
			// Rounds up to a multiple of 16 between 16 and 128. For example, len 20 gives 32 and
			// len 100 gives 112.
			if(len>112)
				psk_len=128;
			else if(len>96)
				psk_len=112;
			else if(len>80)
				psk_len=96;
			else if(len>64)
				psk_len=80;
			else if(len>48)
				psk_len=64;
			else if(len>32)
				psk_len=48;
			else if(len>16)
				psk_len=32;
			else
				psk_len=16;
			try
			{
				// The rounded length selects how many bytes of e_psk send() later spreads over
				// addresses.
				AESLib.J_encrypt(psk_len,psk,e_psk);
				for(int i=0;i<e_psk.length;i++)
					System.out.printf("%02x",e_psk[i]);
			}
			catch(Exception ex)
			{
				
			}
		}
		
		broadcast_udp=new UdpSocket(25000);		
		broadcast_udp.setTimeout(2);
		s_thread=true;
		broadcast_delay=0;
		recv_status=false;
		handler.post(broadcast_timer);
		new Thread(new sendThread()).start();
	}
	public void Stop()
	{
		s_thread=false;//就是为了让Stop()函数等待线程结束
		// Waits only while a worker thread is running. The loop ends when that thread leaves its
		// loop and sets the flag back.
		while(!s_thread)
			;
		if(udp!=null)
		{
			udp.Close();
			udp=null;
		}
		if(broadcast_udp!=null)
		{
			broadcast_udp.Close();
			broadcast_udp=null;
		}
		recv_status=false;
		handler.removeCallbacks(broadcast_timer);
	}
	private boolean send()
	{		
		byte []buff=new byte[1024];
		// The buffer stays all zeros. Only the packet sizes and destination addresses vary.
		udp=new UdpSocket(25001);
		udp.Connect("228.4.5.6", 12345);
		udp.setTimeout(2);
		if(psk_len==0)
		{
			for(int j=0;j<16;j++)
			{
				buff[j]=0;
			}
			// With no key set, 16 zero bytes are sent as eight address packets.
			psk_len=16;
		}
		for(int i=0;i<2;i++)
		{
			udp.Send(buff, 20);
			sleep(SEND_INTERVAL);
			udp.Send(buff, 2);
			sleep(SEND_INTERVAL);
		}
		
		// Each packet carries two encrypted bytes in its address. For example, psk_len 32 gives 16
		// packets, to 228.1.x.x through 228.16.x.x.
		for(int j=1;j<=psk_len/2;j++)
		{
			String ip=bytes2ip(e_psk[(j-1)*2],e_psk[(j-1)*2+1],j);
			udp.Close();
			udp=null;
			udp=new UdpSocket(25001);
			udp.Connect(ip, 12345);
			udp.setTimeout(2);
			udp.Send(buff, 150);
			sleep(SEND_INTERVAL);
		}
		udp.Send(buff, 30);
		sleep(SEND_INTERVAL);
		udp.Close();
		udp=null;
		return true;
	}
	
	private String bytes2ip(byte b1,byte b2,int index)
	{
		int b_1=0;
		int b_2=0;
		if(b1<0)
			b_1=256+b1;
		else
			b_1=b1;
		if(b2<0)
			b_2=256+b2;
		else
			b_2=b2;
		
		return "228."+index+"."+b_1+"."+b_2;
	}
	private Runnable broadcast_timer=new Runnable() {
		@Override
		public void run() {
			// The count stops at 5 until the worker resets it. The runnable reposts itself every
			// 200 ms until Stop removes it.
			if(broadcast_delay!=5)
				broadcast_delay+=1;
			handler.postDelayed(broadcast_timer, 200);
		}
	};
}
