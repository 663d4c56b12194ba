package com.pelberia.vpn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Быстрый зонд сервера через уже поднятый локальный SOCKS5: три независимых
// HTTP-запроса параллельно. Любой успех → сервер жив (ok=true).
// Ожидание — не дольше 8 секунд.
final class Probe {
    private Probe(){}

    // {host, path, port, https}
    private static final Object[][] TARGETS = {
        { "www.gstatic.com", "/generate_204", 443, Boolean.TRUE },
        { "cp.cloudflare.com", "/generate_204", 443, Boolean.TRUE },
        { "cp.cloudflare.com", "/generate_204", 80, Boolean.FALSE }
    };

    // null = ok, иначе текст ошибки.
    static String test(final int socksPort){
        final int n = TARGETS.length;
        final AtomicBoolean ok = new AtomicBoolean(false);
        final AtomicReferenceArray<String> res = new AtomicReferenceArray<String>(n);
        // A latch of one, counted down only by the first successful thread; failures never count
        // it down, so when every probe fails test waits the full 8 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        for (int i=0;i<n;i++){
            final int idx=i;
            Thread t = new Thread(new Runnable(){public void run(){
                try {
                    String host=(String)TARGETS[idx][0], path=(String)TARGETS[idx][1];
                    int port=(Integer)TARGETS[idx][2];
                    boolean tls=(Boolean)TARGETS[idx][3];
                    String err = http(socksPort, host, path, port, tls);
                    res.set(idx, (err==null)?"ok":err);
                    // compareAndSet lets exactly one thread count down, even when several succeed
                    // at the same moment.
                    if (err==null && ok.compareAndSet(false,true)) done.countDown();
                } catch (Throwable e){ res.set(idx, "нет связи с сервером"); }
            }}, "probe-"+i);
            // Daemon threads mean probes still blocked in socket reads after test returns do not
            // keep the process alive; their socket timeouts end them later.
            t.setDaemon(true); t.start();
        }
        // An interrupt just ends the wait early; the outcome is then decided from whatever ok and
        // res hold at that moment.
        try { done.await(8000, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        if (ok.get()) return null;
        // Ни один не прошёл: код ответа SOCKS важнее, иначе — последняя ошибка.
        String best=null, last="нет ответа от сервера";
        // Slots still null belong to probes that have not finished and are skipped; if all are
        // null, the default text is returned.
        for (int i=0;i<n;i++){
            String r=res.get(i);
            if (r!=null && !"ok".equals(r)) {
                // Only the reply-code text built in http starts with "socks " plus a space;
                // greeting errors use "socks:" and count as ordinary errors. Example: slots
                // {"socks 5 (...)", a timeout, "socks 4 (...)"} return the first.
                if (r.startsWith("socks ") && best==null) best=r;
                last=r;
            }
        }
        return best!=null?best:last;
    }

    private static String http(int socksPort, String host, String path, int port, boolean tls){
        Socket s = new Socket();
        try {
            // 2.5 s to reach the local proxy, then 7 s per blocking read, both under the 8 s wait
            // in test.
            s.connect(new InetSocketAddress("127.0.0.1", socksPort), 2500);
            s.setSoTimeout(7000);
            OutputStream o = s.getOutputStream();
            InputStream  in= s.getInputStream();
            // SOCKS5: приветствие — версия 5, 1 метод, "без аутентификации".
            o.write(new byte[]{5, 1, 0}); o.flush();
            byte[] g=new byte[2];
            if (!read(in,g,2)) return "socks: нет ответа на приветствие";
            // The proxy must answer version 5 and method 0; any other method choice ends the probe
            // here.
            if (g[0]!=5 || g[1]!=0) return "socks: авторизация не принята";
            // CONNECT по ДОМЕНУ
            byte[] h = host.getBytes("UTF-8");
            // CONNECT request: version, command 1, reserved byte, address type 3 (domain), one
            // length byte, the name, then a two-byte port, so 7 bytes plus the name.
            byte[] conn = new byte[7+h.length];
            conn[0]=5; conn[1]=1; conn[2]=0; conn[3]=3;
            conn[4]=(byte)h.length;
            System.arraycopy(h,0,conn,5,h.length);
            // Port in network byte order: 443 becomes 0x01 0xBB, and 80 becomes 0x00 0x50.
            conn[5+h.length]=(byte)(port>>8);
            conn[6+h.length]=(byte)(port &0xff);
            o.write(conn); o.flush();
            byte[] c=new byte[4];
            if (!read(in,c,4)) return "socks: нет ответа на CONNECT";
            // The second reply byte is the status; any nonzero value is reported with its number
            // and the text from reason.
            if (c[1]!=0) return "socks "+c[1]+" ("+reason(c[1])+")";
            // в зависимости от ATYP вычитываем адрес+порт
            int rest;
            // The bound address must be drained before tunnel traffic: IPv4 is 4 address bytes
            // plus 2 port bytes, IPv6 is 16 plus 2, and a domain has a length byte first, so a
            // length of 11 means 13 more bytes.
            switch (c[3]){
            case 1: rest=6; break;
            case 4: rest=18; break;
            case 3: byte[] l=new byte[1]; if(!read(in,l,1)) return "socks: обрыв"; rest=(l[0]&0xff)+2; break;
            default: return "socks: странный ответ";
            }
            if (!read(in,new byte[rest],rest)) return "socks: обрыв";

            // Дальше — уже просто байты в туннель, как честный браузер.
            if (tls){
                // TLS is layered over the already tunnelled socket, with host and port naming the
                // peer for the handshake; with autoClose true, closing in finally also covers the
                // same connection. From here on the TLS streams replace the raw ones.
                SSLSocket ss = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault())
                    .createSocket(s, host, port, true);
                ss.setSoTimeout(7000); ss.startHandshake();
                o = ss.getOutputStream(); in = ss.getInputStream();
            }
            // HTTP/1.0 with Connection: close keeps the exchange to one request.
            String req = "GET "+path+" HTTP/1.0\r\nHost: "+host+
                "\r\nUser-Agent: NENIOF\r\nConnection: close\r\n\r\n";
            o.write(req.getBytes("UTF-8")); o.flush();

            byte[] buf=new byte[12];
            // Only 5 bytes are read; any reply starting with "HTTP/" counts as success whatever
            // its status, so a 204 and a 404 both prove the path works.
            if (!read(in,buf,5)) return "сервер не ответил (таймаут)";
            String line = new String(buf,0,5,"UTF-8");
            if (!line.startsWith("HTTP/")) return "сервер вернул не HTTP: "+line.trim();
            return null;
        } catch (Exception e){
            // Any exception, such as a refused connection or a failed TLS handshake, becomes the
            // generic no-connection text, with the exception message appended when there is one.
            String m=e.getMessage();
            return "нет связи с сервером"+(m==null?"":" ("+m+")");
        } finally { try{s.close();}catch(Exception x){} }
    }

    /**
     * Reads exactly n bytes into b from offset 0, looping because read may return fewer; returns
     * false on end of stream or any exception such as a socket timeout, and returns true at once
     * when n is 0.
     */
    private static boolean read(InputStream in, byte[] b, int n){
        int got=0;
        while (got<n){
            try { int r=in.read(b,got,n-got); if (r<0) return false; got+=r; }
            catch (Exception e){ return false; }
        }
        return true;
    }

    /**
     * Maps SOCKS5 reply codes 1 to 8 to short Russian texts; any other value is shown as the bare
     * number.
     */
    private static String reason(int c){
        switch (c){
        case 1: return "общий сбой сервера";
        case 2: return "правило запрещает";
        case 3: return "нет сети";
        case 4: return "сервер недоступен";
        case 5: return "сервер отклонил запрос";
        case 6: return "истёк TTL";
        case 7: return "команда не поддерживается";
        case 8: return "тип адреса не поддерживается";
        default: return "код "+c;
        }
    }
}
