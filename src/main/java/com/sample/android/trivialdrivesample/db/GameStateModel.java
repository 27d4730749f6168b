/*
 * Keeps the app's purchase state in memory: a ticket balance with the time of its last bonus, and
 * a subscription expiry time with an expiry counter. Two ScureDataSrc records, TicketData and
 * ExpiresData, hold these values, and each can be written to and read from a fixed-size byte
 * layout that ScureData follows with an 8-byte checksum slot. The public methods change the counts
 * and the expiry time. isPremium and isAuthSkip read them back to decide whether billing can be
 * skipped. Static helpers XOR-chain a Base64 key and apply AES to byte arrays or Base64 strings.
 */
package com.sample.android.trivialdrivesample.db;

import android.util.Base64;

import com.sample.android.trivialdrivesample.TrivialDriveApplication;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GameStateModel {
	static final String TAG = "Billing:" + GameStateModel.class.getSimpleName();
	public static final boolean USE_RC = true;
	public static final boolean USE_FA = true;
	static final boolean USE_SANDBOX = false;

	static final boolean USE_DEBUG = false;

	/**
	 * Stored in the chained-XOR form made by enc; getKEY undoes the chain with dec and returns the
	 * result as Base64 again.
	 */
	static String KEY = "MLKDIxI9Cw8jrM7OcfoMAAAEBQOBgw4PMLKDCwiAgwABhREq1TRu/WcEvucqr0AdPok1fnNbMRj808tTcJ7Nx1aXGV6wF3JD+xak9OZBTpE0k1tfYparOWIW29gcrtOzsY9667/e0ugH8+0O7Hyjv9RsAg1TPeBRlIDnH4onjltL1NXmVF+Ly1WVFxzR/IEpOPFTnhILEE+jzNFHpW4dlHZjZ8hLS2inV3zePyCby0LXTen3bJqhTjWOy7ku/A3mKORjFbu5Wncjj7kyRfq1l2EeWrP1mz7bz8t12fhNU13O737L+qnnbCdaxFe6VPp65dJUIflGsJ48f3WCqibb/5PAPZn+lP79NpCGSa9vudzbxx95/NHYXH1VoOgTAGAOE7kBAgEB";
	/**
	 * Walks backward so each byte is XORed with its still-unchanged predecessor, turning bytes
	 * [a,b,c] into [a, a^b, b^c]; the first byte is kept as it is.
	 */
	static String enc(String key) {
		byte[] bytes = Base64.decode(key, Base64.DEFAULT);
		for (int i=bytes.length-1; i>=1; i--) {
			bytes[i] ^= bytes[i-1];
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	/**
	 * Inverse of enc: walking forward, each byte is XORed with the already-restored byte before
	 * it, so [a, a^b, b^c] becomes [a, b, c]; input of zero or one byte comes back unchanged.
	 */
	static String dec(String key) {
		byte[] bytes = Base64.decode(key, Base64.DEFAULT);
		for (int i=1; i<bytes.length; i++) {
			bytes[i] ^= bytes[i-1];
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	public static String getKEY() {
		return dec(KEY);
	}

	TrivialDriveApplication m_application;
	TicketData m_ticketData;
	ExpiresData m_expiresData;

    public GameStateModel(TrivialDriveApplication aplication) {
    	m_application = aplication;
    	m_ticketData = new TicketData();
    	m_expiresData = new ExpiresData();
    }
    
    static void TRACE(String fmt, Object... args) {
    }
    
    /**
     * Formats in the device's default time zone; Locale.US keeps the digits ASCII.
     */
    String ms2str(long ms) {
    	Date date = new Date(ms);
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    	String str = sdf.format(date);
    	return str;
    }
    
    /**
     * The raw key bytes become the AES key, so the key length must be a valid AES size (16, 24 or
     * 32 bytes) or init throws.
     */
    byte[] encrypt(byte[] key, byte[] src) throws Exception {  
    	SecretKeySpec skey = new SecretKeySpec(key, "AES");  
        Cipher cipher = Cipher.getInstance("AES");  
        cipher.init(Cipher.ENCRYPT_MODE, skey);  
        byte[] enc = cipher.doFinal(src);  
        return enc;  
    } 
    byte[] decrypt(byte[] key, byte[] src) throws Exception {  
    	SecretKeySpec skey = new SecretKeySpec(key, "AES");  
        Cipher cipher = Cipher.getInstance("AES");  
        cipher.init(Cipher.DECRYPT_MODE, skey);  
        byte[] dec = cipher.doFinal(src);  
        return dec;  
    }
    /**
     * The bytes of text go to the first parameter of the byte-array encrypt, which is its key, and
     * passwordBytes go to its data parameter; any exception is swallowed and null is returned.
     */
    String encrypt(String text, byte[] passwordBytes) {
    	String s = null;
		try {
			byte[] b = encrypt(text.getBytes(), passwordBytes);
			s = Base64.encodeToString(b, Base64.NO_WRAP);
		} catch (Exception e) {
			STACK(e);
		}
		return s;
    }
    /**
     * Decodes text from Base64 and decrypts it with the bytes of password as the key; returns null
     * if decoding or decryption throws.
     */
    byte[] decrypt(String password, String text) {
    	byte[] b = null;
		try {
	    	byte[] bytes = Base64.decode(text, Base64.DEFAULT);
			b = decrypt(password.getBytes(), bytes);
		} catch (Exception e) {
			STACK(e);
		}
		return b;
    }
    /**
     * The CRC32 result is unsigned 32-bit, so only the low 32 bits of the returned long are set.
     */
    long crc32(byte[] bytes) {
    	CRC32 crc32 = new CRC32();
    	crc32.update(bytes);
    	long value = crc32.getValue();
    	return value;
    }
    
/**
 * write must put exactly size() bytes and read must consume them in the same order, because
 * ScureData sizes its buffer from size().
 */
abstract class ScureDataSrc {
	abstract void init();
	abstract void read(ByteBuffer buffer);
	abstract void write(ByteBuffer buffer);
	abstract byte[] getBytes();
	abstract int size();
}
class ScureData {
	ScureDataSrc data;
	long check_sum;
	ScureData(ScureDataSrc data_) {
		data = data_;
		check_sum = 0;
	}
	/**
	 * Accepts only an exact length: for ExpiresData that is 16 + 8 = 24 bytes. Any other length
	 * returns false and leaves the fields untouched. The trailing long is stored in check_sum
	 * without being compared.
	 */
	boolean read(byte[] bytes) {
		boolean result = false;
		if (bytes.length == data.size() + 8) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			data.read(buffer);
			check_sum = buffer.getLong();
			result = true;
		}
		return result;
	}
	byte[] getBytes() {
		// Layout is the record's fields (big-endian, ByteBuffer's default) followed by the 8-byte
		// check_sum.
		ByteBuffer buffer = ByteBuffer.allocate(data.size() + 8);
		data.write(buffer);
		buffer.putLong(check_sum);
		return buffer.array();
	}
	static final int SIZE = 8;
}
/**
 * Byte order on disk is version, expired_count, expires_date, which is not the declaration order;
 * read and write must stay in step.
 */
class ExpiresData extends ScureDataSrc {
    static final int SIZE = 16;	// 4+4+8
    int version;
    long expires_date;
    int	expired_count;
    ExpiresData() {
    	init();
    }
    @Override
	void init() {
		version = 0;
		expires_date = 0;
		expired_count = 0;
	}
	@Override
	void read(ByteBuffer buffer) {
		version = buffer.getInt();
		expired_count = buffer.getInt();
		expires_date = buffer.getLong();
	}
	@Override
	void write(ByteBuffer buffer) {
		buffer.putInt(version);
		buffer.putInt(expired_count);
		buffer.putLong(expires_date);
	}
	@Override
	byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		write(buffer);
		return buffer.array();
	}
	@Override
	int size() {
		return SIZE;
	}
}
/**
 * Byte layout: version, default_count, ticket_count, last_bonus_time, 20 bytes in all.
 */
class TicketData extends ScureDataSrc {
    static final int SIZE = 20;	// 4+4+4+8
    int version;
    int default_count;
    int ticket_count;
    long last_bonus_time;
    TicketData() {
    	init();
    }
	@Override
	void init() {
		version = 0;
		default_count = 0;
		ticket_count = 0;
		last_bonus_time = 0;
	}
	@Override
	void read(ByteBuffer buffer) {
		version = buffer.getInt();
		default_count = buffer.getInt();
		ticket_count = buffer.getInt();
		last_bonus_time = buffer.getLong();
	}
	@Override
	void write(ByteBuffer buffer) {
		buffer.putInt(version);
		buffer.putInt(default_count);
		buffer.putInt(ticket_count);
		buffer.putLong(last_bonus_time);
	}
	@Override
	byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		write(buffer);
		return buffer.array();
	}
	@Override
	int size() {
		return SIZE;
	}
}

    public boolean isPremium() {
    	// Premium lasts three minutes past expires_date: with expires_date = 1,000,000 ms, exp =
    	// 1,180,000, so true at 1,179,999 and false from 1,180,000 on. With expires_date = 0 it is
    	// false at any present-day time.
    	long tick = 3 * 60 * 1000;	// 3min
    	long exp = (m_expiresData.expires_date + tick);
    	long tms = System.currentTimeMillis();
    	if (tms < exp) {
        	return true;
    	} else {
        	TRACE("isPremium: [WARNING] sec=%g", (tms - exp)/1000.0);
        	return false;
    	}
	}

	//
	// 課金スキップ
	//
	public boolean isAuthSkip() {
		// A positive expired_count skips billing even when the expiry time has passed.
		if (m_expiresData.expired_count > 0) {
			TRACE("isAuthSkip: [SKIP] expired_count=%d", m_expiresData.expired_count);
			return true;
		}
    	if (isPremium()) {
    		TRACE("isAuthSkip: [SKIP] expires_date=%s", ms2str(m_expiresData.expires_date));
        	return true;
    	}
    	return false;
	}

	//
	// チケット取得
	//
	public int SK_getTicketCount() {
		// The total shown is the fixed default part plus the stored part.
		int ticket_count = m_ticketData.default_count + m_ticketData.ticket_count;
		TRACE("SK_getTicketCount: %d", ticket_count);
		return ticket_count;
	}

	public void SK_setTicketCount(int ticket_count) {
		TRACE("SK_setTicketCount: ticket_count=%d", ticket_count);
		// SK_getTicketCount adds default_count, so only the rest is kept here.
		m_ticketData.ticket_count = ticket_count - m_ticketData.default_count;
	}

	public void SK_setTicketData(int ticket_count, long last_bonus_time) {
		TRACE("SK_setTicketData: ticket_count=%d last_bonus_time=%s", ticket_count, ms2str(last_bonus_time));
		// The bonus time is stored before the count and is set even when the count is unchanged.
		m_ticketData.last_bonus_time = last_bonus_time;
		SK_setTicketCount(ticket_count);
	}

	public long SK_getLastBonusTicketTime() {
		TRACE("SK_getLastBonusTicketTime: %s", ms2str(m_ticketData.last_bonus_time));
		return m_ticketData.last_bonus_time;
	}

public void newSubs() {
    updateSubs();
}

public void renewSubs() {
    updateSubs();
}

/**
 * Only the stored part changes, so SK_getTicketCount rises by exactly count.
 */
public void addTicket(int count) {
    m_ticketData.ticket_count += count;
}

/**
 * Auth reports each subscription SKU in turn, so a lapsed SKU must not undo one renewed in the
 * same pass: the date is cleared only once it is past the premium grace period.
 */
public void expiredSubs() {
    if (!isPremium()) {
        m_expiresData.expires_date = 0;
    }
}

void updateSubs() {
    // Marks the subscription as active now, which by isPremium keeps it premium for three minutes.
    m_expiresData.expires_date = System.currentTimeMillis();
}

static void STACK(Exception e) {
}
}
