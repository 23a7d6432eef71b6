package ui;

// misc utility methods

public class Util {
	
	// convert an array of bytes to a human readable form
	public static String bytearr2str(byte[] ar, int n){
		String res = "";
		// At most n bytes are shown, written as two-digit hex; " ..." marks that bytes were left
		// off.
		if(n > ar.length) n = ar.length;
		int i;
		for (i = 0; (i < n) && i < ar.length; i++){
			if(i != 0) res += " ";
			String s = Integer.toHexString(ar[i]&0xff);
			if(s.length() < 2){
				s = "0"+s;
			}
			res += s;
		}
		
		if(i < ar.length) res += " ...";
		
		return(res);
	}
	
	// convert two bytes to a human readable NRPN form
	public static String nrpn2str(int msb, int lsb){
		// 14-bit number: e.g. (1,5) gives 133.
		int i = msb*128+lsb;
		return("NRPN="+i+" ("+msb+","+lsb+")");
	}
}
