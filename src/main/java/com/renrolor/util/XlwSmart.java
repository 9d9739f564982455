/*
 * Sends a Wi-Fi network name and password to listening devices by encoding them in the destination
 * addresses and lengths of UDP packets. Callers set the static ssid, pass and timeOut, then run()
 * starts DoConfig on a shared single-thread scheduler after one second. DoConfig packs the
 * credentials with a checksum from getCrc8. It then repeats rounds of three marker packets
 * followed by one packet per two data bytes, advancing progress with each packet. The loop ends on
 * cancel(), on the timeout or on an exception, and each of these also cancels XlwSmartResponse.
 */
package com.renrolor.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class XlwSmart {
    public static volatile boolean runFlag = false;
    private static final int CHAR_INTERVAL = 10;
    private static final int BASE_LEN = 30;
    /**
     * Counts the packets sent since the last run(), one per packet including markers; it is a
     * count, not a percentage.
     */
    public static int progress = 0;
    public static String ssid;
    public static String pass;
    /**
     * Absolute wall-clock deadline in ms, where 0 means no deadline; it is checked only at the
     * start of each round.
     */
    public static long timeOut = 0;

    private static final byte[] __crc8_tbl = {
            0   ,   -111,   -29 ,   114 ,   7   ,   -106,   -28 ,   117 ,   14  ,   -97 ,   -19 ,   124 ,   9   ,   -104,   -22 ,   123
    ,       28  ,   -115,   -1  ,   110 ,   27  ,   -118,   -8  ,   105 ,   18  ,   -125,   -15 ,   96  ,   21  ,   -124,   -10 ,   103
    ,       56  ,   -87 ,   -37 ,   74  ,   63  ,   -82 ,   -36 ,   77  ,   54  ,   -89 ,   -43 ,   68  ,   49  ,   -96 ,   -46 ,   67
    ,       36  ,   -75 ,   -57 ,   86  ,   35  ,   -78 ,   -64 ,   81  ,   42  ,   -69 ,   -55 ,   88  ,   45  ,   -68 ,   -50 ,   95
    ,       112 ,   -31 ,   -109,   2   ,   119 ,   -26 ,   -108,   5   ,   126 ,   -17 ,   -99 ,   12  ,   121 ,   -24 ,   -102,   11
    ,   108 ,   -3  ,   -113,   30  ,   107 ,   -6  ,   -120,   25  ,   98  ,   -13 ,   -127,   16  ,   101 ,   -12 ,   -122,   23
    ,   72  ,   -39 ,   -85 ,   58  ,   79  ,   -34 ,   -84 ,   61  ,   70  ,   -41 ,   -91 ,   52  ,   65  ,   -48 ,   -94 ,   51
    ,   84  ,   -59 ,   -73 ,   38  ,   83  ,   -62 ,   -80 ,   33  ,   90  ,   -53 ,   -71 ,   40  ,   93  ,   -52 ,   -66 ,   47
    ,   -32 ,   113 ,   3   ,   -110,   -25 ,   118 ,   4   ,   -107,   -18 ,   127 ,   13  ,   -100,   -23 ,   120 ,   10  ,   -101
    ,   -4  ,   109 ,   31  ,   -114,   -5  ,   106 ,   24  ,   -119,   -14 ,   99  ,   17  ,   -128,   -11 ,   100 ,   22  ,   -121
    ,   -40 ,   73  ,   59  ,   -86 ,   -33 ,   78  ,   60  ,   -83 ,   -42 ,   71  ,   53  ,   -92 ,   -47 ,   64  ,   50  ,   -93
    ,   -60 ,   85  ,   39  ,   -74 ,   -61 ,   82  ,   32  ,   -79 ,   -54 ,   91  ,   41  ,   -72 ,   -51 ,   92  ,   46  ,   -65
    ,   -112,   1   ,   115 ,   -30 ,   -105,   6   ,   116 ,   -27 ,   -98 ,   15  ,   125 ,   -20 ,   -103,   8   ,   122 ,   -21
    ,   -116,   29  ,   111 ,   -2  ,   -117,   26  ,   104 ,   -7  ,   -126,   19  ,   97  ,   -16 ,   -123,   20  ,   102 ,   -9
    ,   -88 ,   57  ,   75  ,   -38 ,   -81 ,   62  ,   76  ,   -35 ,   -90 ,   55  ,   69  ,   -44 ,   -95 ,   48  ,   66  ,   -45
    ,   -76 ,   37  ,   87  ,   -58 ,   -77 ,   34  ,   80  ,   -63 ,   -70 ,   43  ,   89  ,   -56 ,   -67 ,   44  ,   94  ,   -49
    };

    /**
     * Table-driven byte checksum over the first len bytes of ptr; a len of 0 gives 0.
     */
    public static byte getCrc8(byte[] ptr, int len)
    {
        byte crc8=0;
        int i = 0;
        for(; len--!=0; i++)
        {
            // The XOR of two bytes is an int in -128..127; adding 256 and taking % 256 maps it to
            // an index in 0..255, so -1 becomes 255.
            crc8 = __crc8_tbl[((crc8 ^ ptr[i]) + 256) % 256];
        }
        return crc8;
    }

    //单例模式
    private static XlwSmart instance = null;
    private XlwSmart(){}
    public static XlwSmart getInstance(){
        if (instance == null) {
            synchronized (XlwSmart.class) {
                if(instance == null){
                    instance = new XlwSmart();
                }
            }
        }
        return instance;
    }

    //单例调度
    private ScheduledFuture<?> future = null;
    private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    public void run() {
        runFlag = true;
        progress = 0;
        //启动配置线程，进行智能配置
        future = service.schedule(new Runnable() {
            public void run() {
                try {
                    DoConfig();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    runFlag = false;
                    XlwSmartResponse.getInstance().cancel();
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    //取消
    public void cancel()
    {
        runFlag = false;
        if (future != null) {
            future.cancel(true);
        }
        future = null;
    }

    //关闭
    public void shutdown()
    {
        runFlag = false;
        if (future != null) {
            future.cancel(true);
        }
        if (!service.isShutdown()) {
            service.shutdown();
        }
    }

    /**
     * Layout of data: crc, lenSsid, lenPass, SSID bytes, password bytes. Example: "ab" and "123"
     * give len 5 and return 8. The lengths are byte counts of the encoded strings.
     */
    private int BuildConfig(String ssid, String pass, byte[] data)
    {
        // Each length is stored as one byte, and the packed result takes len+3 bytes of data,
        // which DoConfig sizes at 128.
        byte[] temp = new byte[256];
        byte[] bSsid = ssid.getBytes();
        byte[] bPass = pass.getBytes();
        int lenSsid = bSsid.length;
        int lenPass = bPass.length;
        temp[0] = (byte)lenSsid;
        temp[1] = (byte)lenPass;
        System.arraycopy(bSsid, 0, temp, 2, lenSsid);
        System.arraycopy(bPass, 0, temp, 2+lenSsid, lenPass);
        int len = lenSsid + lenPass;

        // The checksum covers both length bytes and the string bytes, but not its own slot.
        int crc = getCrc8(temp, 2+len);
        data[0] = (byte)crc;
        System.arraycopy(temp, 0, data, 1, 2+len);

        return len+3;
    }

    private void DoConfig() throws Exception
    {
        XlwUdp udp = new XlwUdp();
        byte[] data = new byte[128];
        byte[] temp = new byte[1024];
        int i, j;

        Log.v("xlw", "..........");

        //生成配置信息
        int len = BuildConfig(ssid, pass, data);
        // Only a prefix of this fixed pattern is ever sent, with its length chosen for each
        // packet.
        for(i=0; i<1024; i++) temp[i] = (byte)(i/4);

        //顺序发送开始标记
        long iTickNow = 0;
        String host = "";
        while(runFlag)	//一直配置，直至停止
        {
            //探询是否达到超时时刻
            iTickNow = System.currentTimeMillis();
            if (timeOut != 0 && iTickNow > timeOut) break;
            if(!runFlag) break;

            //设备发现地址
            host = "239.88.0.0";
            for(i=0; i<3; i++){
                udp.SocketSend(host, 25000, temp, BASE_LEN);
                SystemClock.sleep(CHAR_INTERVAL);
                progress ++;
                if(!runFlag) break;
            }
            //发送用户配置
            for(i=0, j=0; i<len; j++) {
                if(j%2 == 0){
                    // Java evaluates arguments left to right, so the third octet is data[i] and
                    // the fourth is data[i+1]; & 0xFF turns a negative byte such as -1 into 255.
                    host = String.format("239.76.%d.%d", data[i++]&0xFF, data[i++]&0xFF);
                }
                else{
                    host = String.format("239.87.%d.%d", data[i++]&0xFF,data[i++]&0xFF);
                }
                udp.SocketSend(host, 25000, temp, BASE_LEN+j+1);
                SystemClock.sleep(CHAR_INTERVAL);
                progress ++ ;
                if(!runFlag) break;
            }
        }
        runFlag = false;
        XlwSmartResponse.getInstance().cancel();
    }

}
