/*
 * Shows a numeric keypad whose ten buttons carry a freshly shuffled digit order, collects the
 * digits the user taps, and hands back an RSA-encrypted PIN block. setup(pan) must run before any
 * method that touches the buttons or the edit text, because it inflates the layout, wires the two
 * listeners and fills randomDigits. The digit listener appends the shuffled label of each pressed
 * button to digitnum and turns the OK button on or off. On OK, the finish listener pads the
 * digits, XORs them with a field built from the stored pan, encrypts the 8 resulting bytes with
 * the modulus picked in the constructor, and passes the hex ciphertext to the SecureKeyInformer
 * before removing the keypad view.
 */
package com.braratro.securitykeyboard;

import android.content.Context;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Cipher;

public class SecurityKeyboard extends View{

	private EditText digitkeypad_edittext;
	private Button digitkeypad_9;
	private Button digitkeypad_8;
	private Button digitkeypad_7;
	private Button digitkeypad_6;
	private Button digitkeypad_5;
	private Button digitkeypad_4;
	private Button digitkeypad_3;
	private Button digitkeypad_2;
	private Button digitkeypad_1;
	private Button digitkeypad_0;
	private Button digitkeypad_ok;
	private Button digitkeypad_c;
	
	private View keyboardView ;
	private WindowManager windowmanager = null;
	private Context ctx = null;
	/**
	 * Digits entered so far as decimal characters; shared by both listeners, cleared by setup and
	 * overwritten by initInputLabel.
	 */
	private String digitnum = "";
	/**
	 * Cap on entered digits, 6 unless initInputLabel changes it; the digit listener ignores
	 * presses once digitnum reaches it.
	 */
	private int length = 6;
	/**
	 * Must be non-null with at least 13 characters other than 'F' by the time OK is pressed, or
	 * the finish listener throws while cutting it.
	 */
	private String pan = null;
	/**
	 * randomDigits[i] is the label shown on button digitkeypad_i; null until setup runs.
	 */
	private int[] randomDigits;
	/**
	 * Taken from the context by a cast in the three-argument constructor, so that context must
	 * implement SecureKeyInformer or construction throws ClassCastException.
	 */
	private SecureKeyInformer secureKeyInformer;
	/**
	 * RSA modulus as a hex string; stays null when nKeyType is not 1, 2 or 3, and then building
	 * the key on OK fails and the keypad closes with no result.
	 */
	private String mPubKey;
	

	/**
	 * Sets only the context; windowmanager, secureKeyInformer and mPubKey stay null, and the OK
	 * path uses all three.
	 */
	public SecurityKeyboard(Context context)
    {
        super(context);
        ctx = context;
    }
	
	/**
	 * nKeyType selects the modulus: 1 and 2 assign the same string, 3 a different one.
	 */
	public SecurityKeyboard(WindowManager window,Context context,int nKeyType){
		super(context);
		windowmanager = window;
		ctx = context;
		randomDigits = null;
		secureKeyInformer = (SecureKeyInformer) context;
		if(nKeyType == 2)
		{
			mPubKey =
			"b3c0e2b48cd5cd9414df273c64d2bb3b09e4659f0123292e3ad455e24eb128a7fe5ea505902ec68e8c689cb9438373cd4cb6de0161998db9c1191dc8c7dc900550f330da3a876abe93d2116e4bba792b5b46c96680a7b6665a8755df9fcdf8d8378c1c13d0fed8581075afa7881a3804ca3427b4cc1addb204e1306bf32498ac896652f352e0d52f9d7a2a5b5a99a2fab8b7ad7f3376d68fb51a95ab1fde8d5132922156634ca1416cbeead6f730938a08a7dc546999b9b7627a9e9b818956e00df2ccfedf54cf874b7d9b82f8843500a7e9f16920065f4b3310f535d2025e77b41be205dfa65023278a90f54df086ebf75cc6ed19f6cc1faab35ed92c77e3cb";
		}
		else if(nKeyType == 1)
		{
			mPubKey =
			"b3c0e2b48cd5cd9414df273c64d2bb3b09e4659f0123292e3ad455e24eb128a7fe5ea505902ec68e8c689cb9438373cd4cb6de0161998db9c1191dc8c7dc900550f330da3a876abe93d2116e4bba792b5b46c96680a7b6665a8755df9fcdf8d8378c1c13d0fed8581075afa7881a3804ca3427b4cc1addb204e1306bf32498ac896652f352e0d52f9d7a2a5b5a99a2fab8b7ad7f3376d68fb51a95ab1fde8d5132922156634ca1416cbeead6f730938a08a7dc546999b9b7627a9e9b818956e00df2ccfedf54cf874b7d9b82f8843500a7e9f16920065f4b3310f535d2025e77b41be205dfa65023278a90f54df086ebf75cc6ed19f6cc1faab35ed92c77e3cb";
		}
		else if(nKeyType == 3)
		{
			mPubKey =
			"B845AC7A35E1E684C086105129C3994E13EB5B169146D52699E0B3D3A547FD628A19BB46D108E3AAF070B7625053DECD4C6CA98CD277893769FD7586233CABFF33079F185D820DA876596CA7D19F9A773913926BCD136E469019C1E5D47BF13E4DEF5C402F9AF8A31B42A5243453EBD4D0D96C70D2023C11CDA907F9990B4FFC2C8AF5E7AA66CEE42D94BC3904A64C051E6F05EF426AA18BF0FBACFB4AE5BBB36D4206ADAE9A0F9F4B0ADA04D1A2320BEEE1A27246CD14681AEF84F42D8B1EFE800E3D7146ADAFCE97884CC349680BF571C7814C2AF088F90648947E77A5140439984610D6780FA92F564F98A3A23931D971E600C9DDBB1B2A37A4727C42C313";
		}
	}
	
	@Override  
    protected void onLayout(boolean changed, int l, int t, int r, int b) {  
         
    } 
	
	/**
	 * Only valid after setup, since the edit text is null before; true masks the digits, false
	 * shows them.
	 */
	public void setEditTextIsPwd(boolean ispwd){
		digitkeypad_edittext.setInputType(ispwd ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : 
			   InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}
	
	/**
	 * Every view is found by resource name through getIdentifier with the app package, so the
	 * layout must define security_keyboard and each id used below; the returned root is the view
	 * the finish listener later removes through windowmanager.
	 */
	public View setup(String pan) {
		this.pan = pan;
		digitnum = "";
		LayoutInflater lif = LayoutInflater.from(ctx);
		String szPackageName = ctx.getPackageName();
		keyboardView = lif.inflate(
				getResources().getIdentifier("security_keyboard", "layout",
						szPackageName), null);
		digitkeypad_1 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_1",
						"id", szPackageName));
		digitkeypad_2 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_2",
						"id", szPackageName));
		digitkeypad_3 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_3",
						"id", szPackageName));
		digitkeypad_4 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_4",
						"id", szPackageName));
		digitkeypad_5 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_5",
						"id", szPackageName));
		digitkeypad_6 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_6",
						"id", szPackageName));
		digitkeypad_7 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_7",
						"id", szPackageName));
		digitkeypad_8 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_8",
						"id", szPackageName));
		digitkeypad_9 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_9",
						"id", szPackageName));
		digitkeypad_0 = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_0",
						"id", szPackageName));
		digitkeypad_ok = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_ok",
						"id", szPackageName));
		digitkeypad_c = (Button) keyboardView
				.findViewById(getResources().getIdentifier("digitkeypad_c",
						"id", szPackageName));

		digitkeypad_edittext = (EditText) keyboardView
				.findViewById(getResources().getIdentifier("digitpadedittext",
						"id", szPackageName));
		LinearLayout layout = (LinearLayout) keyboardView
				.findViewById(getResources().getIdentifier("transpwdpdpanel",
						"id", szPackageName));
		// InitKeyboard
		DigitPasswordKeypadOnClickListener dkol = new DigitPasswordKeypadOnClickListener(
				szPackageName);

		digitkeypad_1.setOnClickListener(dkol);
		digitkeypad_2.setOnClickListener(dkol);
		digitkeypad_3.setOnClickListener(dkol);
		digitkeypad_4.setOnClickListener(dkol);
		digitkeypad_5.setOnClickListener(dkol);
		digitkeypad_6.setOnClickListener(dkol);
		digitkeypad_7.setOnClickListener(dkol);
		digitkeypad_8.setOnClickListener(dkol);
		digitkeypad_9.setOnClickListener(dkol);
		digitkeypad_0.setOnClickListener(dkol);
		digitkeypad_c.setOnClickListener(dkol);
		
		digitkeypad_ok
				.setOnClickListener(new DigitPasswordKeypadFinishOnClickListener(
						szPackageName));

		// OK starts disabled with the keyboard_grey_c background; the digit listener enables it as
		// soon as one digit exists.
		digitkeypad_ok.setEnabled(false);
		digitkeypad_ok.setBackgroundResource(getResources().getIdentifier(
				"keyboard_grey_c", "drawable", szPackageName));
		// Must come before the labels are set and before any click, because both read
		// randomDigits.
		randomDigits = getRandomSequence(10);

		// Button i shows randomDigits[i], and the click listener appends randomDigits[i]. So the digit stored
		// is always the label the user saw, and both places must use the same index.
		digitkeypad_0.setText(String.valueOf(randomDigits[0]));
		digitkeypad_1.setText(String.valueOf(randomDigits[1]));
		digitkeypad_2.setText(String.valueOf(randomDigits[2]));
		digitkeypad_3.setText(String.valueOf(randomDigits[3]));
		digitkeypad_4.setText(String.valueOf(randomDigits[4]));
		digitkeypad_5.setText(String.valueOf(randomDigits[5]));
		digitkeypad_6.setText(String.valueOf(randomDigits[6]));
		digitkeypad_7.setText(String.valueOf(randomDigits[7]));
		digitkeypad_8.setText(String.valueOf(randomDigits[8]));
		digitkeypad_9.setText(String.valueOf(randomDigits[9]));

		return keyboardView;
	}

	// Shuffles 0..total-1 to randomize the keypad layout
	private int[] getRandomSequence(int total) {
		int sequence[] = new int[total];
		int output[] = new int[total];
		int i;

		for (i = 0; i < total; i++) {
			sequence[i] = i;
		}

		Random random = new SecureRandom();

		int end = total - 1;
		for (i = 0; i < total; i++) {
			int num = random.nextInt(end + 1);
			output[i] = sequence[num];
			sequence[num] = sequence[end];
			end--;
		}

		return output;
	}

	// Random hex string without '0' digits, used as padding
	private String getRandomString(int num) {
		if (num < 1) {
			return null;
		}
		String returnString = null;
		char[] c = new char[1];
		returnString = "";
		Random rnd = new SecureRandom();

		for (int j = 0; j < num; j++) {
			String s;
			do {
				int i = rnd.nextInt(HEX.length);
				c[0] = HEX[i & 0x0f];
				s = new String(c);
			} while (s.equals("0"));
			returnString = returnString + s;
			s = null;
		}
		c = null;
		rnd = null;
		return returnString;
	}
	
	/**
	 * The modulus is parsed as hex but the exponent as decimal, which is why the finish listener
	 * passes "65537"; bad hex throws NumberFormatException.
	 */
	public static PublicKey getPublicKey(String modulus, String publicExponent)
			throws Exception {
		PublicKey pubKey = null;
		BigInteger m = new BigInteger(modulus, 16);
		BigInteger e = new BigInteger(publicExponent);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		pubKey = keyFactory.generatePublic(keySpec);
		return pubKey;
	}

	/**
	 * Uses the provider's default padding for plain "RSA"; any failure is printed and reported as
	 * null rather than thrown.
	 */
	public static byte[] encryptData(byte[] data, PublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedData = cipher.doFinal(data);
			return encryptedData;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes trailing occurrences of trimString from srcString.
	 * 
	 * @return the trimmed string, or null if nothing is left
	 */
	public static String trimStringRight(String srcString,String trimString)
	{
		// Compares one character at a time, so only a one-character trimString can ever match;
		// ("12FF", "F") gives "12" and ("FF", "F") gives null.
		if((srcString == null) || (srcString.length() < 1))
		{
			return null;
		}
		int i = srcString.length();

		while (i > 0) {
			String s = srcString.substring(i - 1, i);
			if (!s.equals(trimString)) {
				break;
			}
			i--;
		}
		if (i > 0) {
			return srcString.substring(0, i);
		} else {
			return null;
		}
	}

	  /**
	   * Big-endian: 0x0000000A gives {0, 0, 0, 0x0A}; the finish listener keeps only the last
	   * byte.
	   */
	  public static byte[] intToBytes(int value){
	      byte[] src = new byte[4];
		  src[0] = (byte) ((value >>> 24) & 0xFF);
	      src[1] = (byte) ((value >>> 16) & 0xFF);	
	      src[2] = (byte) ((value >>> 8) & 0xFF);	
	      src[3] = (byte) (value & 0xFF);
	      return src;
	  }	  
	  

	  // One hex char per byte, taken from the low nibble only
	  public static String bytesToHexString(byte[] bArray, int srcOff,
			  int srcLen) {
		  // Null on a null array or an out-of-range window; in the finish listener each value is 0
		  // to 15, so the single character is exactly its hex digit, as 14 gives "E".
		  if ((bArray == null) || (srcOff < 0) || (srcLen < 1)
				  || (bArray.length < srcOff + srcLen)) {
			  return null;
		  }
		  char[] cRet = new char[srcLen];
		  for (int i = srcOff, j = 0; i < srcOff + srcLen;) {
			  byte b = bArray[i++];
			  cRet[j++] = HEX[b & 0x0F];
		  }
		  return new String(cRet);
	  }

	  /**
	   * Null for null, empty, odd-length or non-hex input; either letter case is accepted, so
	   * "1aF0" gives {0x1A, 0xF0}.
	   */
	  public static byte[] hexStringToBytes(String hexString) {
	        if (hexString == null)
	            return null;
	        int lenStr = hexString.length();
	        if (lenStr < 1)
	            return null;
	        if (lenStr % 2 != 0)
	            return null;
	        byte[] bcdBytes = new byte[lenStr / 2];
	        byte[] hexBytes = hexString.getBytes();
	        int i;
	        for (i = 0; i < lenStr; i += 2) {
	            if (hexBytes[i] >= '0' && hexBytes[i] <= '9') {
	                hexBytes[i] = (byte) (hexBytes[i] - '0');
	            } else if (hexBytes[i] >= 'A' && hexBytes[i] <= 'F') {
	                hexBytes[i] = (byte) (hexBytes[i] - 'A' + 10);
	            } else if (hexBytes[i] >= 'a' && hexBytes[i] <= 'f') {
	                hexBytes[i] = (byte) (hexBytes[i] - 'a' + 10);
	            } else {
	                return null;
	            }
	            if (hexBytes[i + 1] >= '0' && hexBytes[i + 1] <= '9') {
	                hexBytes[i + 1] = (byte) (hexBytes[i + 1] - '0');
	            } else if (hexBytes[i + 1] >= 'A' && hexBytes[i + 1] <= 'F') {
	                hexBytes[i + 1] = (byte) (hexBytes[i + 1] - 'A' + 10);
	            } else if (hexBytes[i + 1] >= 'a' && hexBytes[i + 1] <= 'f') {
	                hexBytes[i + 1] = (byte) (hexBytes[i + 1] - 'a' + 10);
	            } else {
	                return null;
	            }
	            int temp = ((hexBytes[i] << 4) + hexBytes[i + 1]) & 0xFF;
	            bcdBytes[i / 2] = (byte) temp;
	        }
	        return bcdBytes;
	    }
	  

	  /**
	   * Upper-case digits, so every hex string built here is upper case.
	   */
	  public static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6',
	      '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	  
	  /**
	   * Null and empty both give -1, which a real XOR can also produce; {5, 3} gives 6.
	   */
	  public static int calculateXor(int[] xorData) {
		int intResult;
		if (xorData == null) {
			intResult = -1;
		} else if (xorData.length > 0) {
			intResult = xorData[0];
			for (int i = 1; i < xorData.length; i++) {
				intResult ^= xorData[i];
			}
		} else {
			intResult = -1;
		}
		return intResult;
	}

	/**
	 * Raw RSA with no padding, so the output is the whole block at modulus length with leading
	 * zeros kept; the text is read as Base64 with default flags when bBase64 is true, else as hex.
	 */
	public static byte[] RSAPubDecrypt(String EncryptText, PublicKey publicKey,
			boolean bBase64) throws Exception {
		byte[] enBytes = null;
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] et;
		if (bBase64)
			et = Base64.decode(EncryptText, 0);
		else
			et = hexStringToBytes(EncryptText);

		enBytes = cipher.doFinal(et);
		cipher = null;
		return enBytes;
	}
	
	/**
	 * Handles only the OK button; every failure while building the key or encrypting removes the
	 * keypad without calling the informer, so the caller gets no result then.
	 */
	private class DigitPasswordKeypadFinishOnClickListener implements OnClickListener{

		String m_szPackName;
		
		public DigitPasswordKeypadFinishOnClickListener(String szPackageName)
		{
			m_szPackName = szPackageName;
		}
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == getResources().getIdentifier("digitkeypad_ok", "id",
					m_szPackName)) {
				// Length is taken before padding because it is written into the block.
				int len = digitnum.length();

				// Pads to 14 so "0" plus a one-digit length plus the digits is 16 characters; PIN
				// 1234 gives pin "041234FFFFFFFFFF".
				for (int i = len; i < 14; i++) {
					digitnum = digitnum + "F";
				}

				String pin = "0" + String.valueOf(len) + digitnum;
				// Drops every 'F', removes the last character, keeps the 12 before it and prefixes
				// "0000"; pan "4000001234567899" gives "0000000123456789".
				String temppan = pan.replace("F", "");
				temppan = temppan.substring(0, temppan.length() - 1);
				temppan = "0000"
						+ temppan
								.substring(temppan.length() - 12, temppan.length());

				int x, y, z;
				String szTmp;
				// PIN block: PIN field XOR PAN field, one hex digit at a time
				String xor = "";

				// Each of the 16 positions is XORed as one hex digit; at position 7 above, pin 'F'
				// and pan '1' give 'E', so xor is 16 hex characters, 8 bytes.
				for (int i = 0; i < 16; i++) {
					String aa = pin.substring(i, i + 1);
					String bb = temppan.substring(i, i + 1);
					x = Integer.parseInt(aa, 16);
					y = Integer.parseInt(bb, 16);
					z = (x ^ y);
					byte bArray[] = intToBytes(z);
					byte[] bArray1 = {bArray[3]};
					szTmp = bytesToHexString(bArray1, 0, 1);
					xor = xor + szTmp;
				}

				PublicKey pubkey = null;
				try {
					pubkey = getPublicKey(mPubKey, "65537");
				} catch (Exception e2) {
					windowmanager.removeView(keyboardView);
					return;
				}
				if (pubkey == null) {
					windowmanager.removeView(keyboardView);
					return;
				}

				byte[] encByte = null;
				try {
					// PKCS#1 padding here, unlike encryptData; the ciphertext is as long as the
					// modulus in bytes.
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, pubkey);
					encByte = cipher.doFinal(hexStringToBytes(xor));
				} catch (Exception e) {
					e.printStackTrace();
					windowmanager.removeView(keyboardView);
					return;
				}
				if (encByte == null) {
					windowmanager.removeView(keyboardView);
					return;
				}

				// Two characters per byte, so a 256-byte ciphertext becomes 512 hex characters.
				String securekey = bytesToHexString2(encByte, 0, encByte.length);
				secureKeyInformer.outPutSecuredKey(securekey);
				windowmanager.removeView(keyboardView);
			}
			
		}

		}
		
	/**
	 * Every digit branch stops at the length cap and appends that button's shuffled label; C
	 * deletes the last digit and does nothing when empty.
	 */
	private class DigitPasswordKeypadOnClickListener implements OnClickListener {
		String m_szPackName;

		public DigitPasswordKeypadOnClickListener(String szPackageName) {
			m_szPackName = szPackageName;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == getResources().getIdentifier("digitkeypad_1", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[1]);
			} else if (id == getResources().getIdentifier("digitkeypad_2", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[2]);
			} else if (id == getResources().getIdentifier("digitkeypad_3", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[3]);
			} else if (id == getResources().getIdentifier("digitkeypad_4", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[4]);
			} else if (id == getResources().getIdentifier("digitkeypad_5", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[5]);
			} else if (id == getResources().getIdentifier("digitkeypad_6", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[6]);
			} else if (id == getResources().getIdentifier("digitkeypad_7", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[7]);
			} else if (id == getResources().getIdentifier("digitkeypad_8", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[8]);
			} else if (id == getResources().getIdentifier("digitkeypad_9", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[9]);
			} else if (id == getResources().getIdentifier("digitkeypad_0", "id",
					m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum = digitnum + String.valueOf(randomDigits[0]);
			} else if (id == getResources().getIdentifier("digitkeypad_c", "id",
					m_szPackName)) {
				if (digitnum.length() > 0) {
					digitnum = digitnum.substring(0, digitnum.length() - 1);
				}
			} 

			// Runs after every click, so the field always shows the whole digitnum with the cursor
			// at its end.
			digitkeypad_edittext.setText(digitnum);

			digitkeypad_edittext
					.setSelection(digitnum != null ? digitnum.length() : 0);

			// OK is enabled exactly when at least one digit is present, and its background changes
			// to match.
			if (digitnum.length() > 0) {
				digitkeypad_ok.setEnabled(true);
				digitkeypad_ok.setBackground(getResources().getDrawable(
						getResources().getIdentifier("keyboard_grey",
								"drawable", m_szPackName)));
			} else {
				digitkeypad_ok.setEnabled(false);
				digitkeypad_ok.setBackground(getResources().getDrawable(
						getResources().getIdentifier("keyboard_grey_c",
								"drawable", m_szPackName)));
			}
		}
	}

	/**
	 * The finish listener ignores the returned String.
	 */
	public interface SecureKeyInformer {
		String outPutSecuredKey(String SecuredKey);
	}
	
	/**
	 * Writes both nibbles of each byte, high first, so {0x1A, 0xF0} gives "1AF0", the reverse of
	 * hexStringToBytes.
	 */
	public static String bytesToHexString2(byte[] bArray, int srcOff, int srcLen) {
		if ((bArray == null) || (srcOff < 0) || (srcLen < 1)
				|| (bArray.length < srcOff + srcLen)) {
			return null;
		}
		char[] cRet = new char[srcLen * 2];
		for (int i = srcOff, j = 0; i < srcOff + srcLen;) {
			byte b = bArray[i++];
			cRet[j++] = HEX[(b >> 4) & 0x0F];
			cRet[j++] = HEX[b & 0x0F];
		}
		return new String(cRet);
	}
	
	/**
	 * Valid only after setup; the trimmed first argument becomes the entered digits without
	 * touching the pan field, and length becomes the new cap.
	 */
	public void initInputLabel(String pan,int length){
		digitnum = pan.trim();
		this.length = length;
		digitkeypad_edittext.setText(digitnum);
		digitkeypad_edittext
	 	.setSelection(digitnum.length());
	}
	
}
