package yhq.jad.easysdk;

import android.os.Handler;

public class EasySdk{

	private volatile boolean s_thread=true;
	private UdpSocket udp=null;
	private UdpSocket boad_udp=null;
	private byte []psk=new byte[128];
	private byte []e_psk=new byte[128];
	private int psk_len=0;
	private int boad_delay=0;
	private int SEND_INTERVAL=10;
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
					// boad_time counts up to 5 every 200 ms, so this broadcast goes out about once
					// a second.
					if(boad_delay==5)
					{
						boad_udp.Send("@LT_EASY_DEVICE@".getBytes(), "255.255.255.255", 55555);
						boad_delay=0;
					}
					recv_data();
				}
				catch(Exception ex)
				{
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
		if(boad_udp!=null)
		{			
			data=boad_udp.Read();
		}
		if(data!=null)
		{
			read_data=data;
			recv_status=true;
		}

	}
	/**
	 * Returns a copy of the last reply once, then null until a new reply arrives.
	 */
	public byte[] chek_data()
	{
		byte []re_data=null;
		if(recv_status)
		{			
			recv_status=false;			
			re_data=read_data.clone();
		}
		return re_data;
	}
	public void Start(byte []psk_data,int len)
	{
		psk=null;
		psk=new byte[128];
		System.arraycopy(psk_data, 0, psk, 0, len);	
		psk_len=0;// an empty key sends zeros, not the key of a Start before
		e_psk=new byte[128];
		if(len!=0)
		{
			// Rounds the length up to a multiple of 16, at most 128: 20 becomes 32. A len over 128
			// already fails in arraycopy above.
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
				AESLib.J_encrypt(psk_len,psk,e_psk);
				for(int i=0;i<e_psk.length;i++)
					System.out.printf("%02x",e_psk[i]);
			}
			catch(Exception ex)
			{
				
			}
		}
		
		// Replies to the broadcast are read on port 25000.
		boad_udp=new UdpSocket(25000);		
		boad_udp.setTimeout(2);
		s_thread=true;
		boad_delay=0;
		recv_status=false;
		handler.post(boad_time);
		new Thread(new sendThread()).start();
	}
	public void Stop()
	{
		s_thread=false;//就是为了让Stop()函数等待线程结束
		while(!s_thread)
			;
		if(udp!=null)
		{
			udp.Close();
			udp=null;
		}
		if(boad_udp!=null)
		{
			boad_udp.Close();
			boad_udp=null;
		}
		recv_status=false;
		handler.removeCallbacks(boad_time);
	}
	private boolean send()
	{		
		boolean status=true;
		byte []buff=new byte[1024];
		udp=new UdpSocket(25001);
		udp.Connect("228.4.5.6", 12345);
		udp.setTimeout(2);
		// With no key, 16 positions are still sent.
		if(psk_len==0)
		{
			for(int j=0;j<16;j++)
			{
				buff[j]=0;
			}
			psk_len=16;
		}
		// Every packet carries zero bytes. Only the packet lengths and destination addresses vary.
		for(int i=0;i<2;i++)
		{
			udp.Send(buff, 20);
			sleep(SEND_INTERVAL);
			udp.Send(buff, 2);
			sleep(SEND_INTERVAL);
		}
		
		// Each pair of encrypted bytes is sent as a 150-byte packet to 228.j.b1.b2, with j
		// starting at 1. A psk_len of 32 gives 16 packets.
		for(int j=1;j<=psk_len/2;j++)
		{
			String mac_str=null;
			mac_str=mac2ip(e_psk[(j-1)*2],e_psk[(j-1)*2+1],j);
			udp.Close();
			udp=null;
			udp=new UdpSocket(25001);
			udp.Connect(mac_str, 12345);
			udp.setTimeout(2);
			udp.Send(buff, 150);
			sleep(SEND_INTERVAL);
		}
		udp.Send(buff, 30);
		sleep(SEND_INTERVAL);
		udp.Close();
		udp=null;
		return status;
	}
	
	private String mac2ip(byte mac1,byte mac2,int index)
	{
		String mac="";
		int mac_1=0;
		int mac_2=0;
		// Maps a signed byte to 0..255: -1 becomes 255.
		if(mac1<0)
			mac_1=256+mac1;
		else
			mac_1=mac1;
		if(mac2<0)
			mac_2=256+mac2;
		else
			mac_2=mac2;
		
		mac="228."+index+"."+mac_1+"."+mac_2;
		return mac;
	}
	private Runnable boad_time=new Runnable() {
		@Override
		public void run() {
			if(boad_delay!=5)
				boad_delay+=1;
			handler.postDelayed(boad_time, 200);
		}
	};
}
