package valvadex.lang;

import valvadex.util.BitUtil;
import valvadex.util.CastUtil;

/**
 * WsKey - 워크스페이스 복합 키 클래스
 * 
 * wsid(워크스페이스 ID) + product + sysid 조합으로 고유 식별
 */
public class WsKey {

	/**
	 * Together these three fields form the pcode: wsid takes the upper 32 bits, product bits 16–31
	 * and sysid bits 0–15.
	 */
	int wsid;
	short product;
	short sysid;

	/**
	 * 기본 생성자
	 */
	public WsKey() {}
	/**
	 * 모든 필드를 초기화하는 생성자
	 *
	 * @param wsid 워크스페이스 ID
	 * @param product 제품 코드
	 * @param sysid 시스템 ID
	 */
	public WsKey(int wsid, short product, short sysid) {
		this.wsid = wsid;
		this.product = product;
		this.sysid = sysid;
	}
	
	/**
	 * 워크스페이스 ID를 반환합니다.
	 *
	 * @return 워크스페이스 ID
	 */
	public int getWsid() {
		return wsid;
	}
	
	/**
	 * 워크스페이스 ID를 설정합니다.
	 *
	 * @param wsid 워크스페이스 ID
	 */
	public void setWsid(int wsid) {
		this.wsid = wsid;
	}
	
	/**
	 * 제품 코드를 반환합니다.
	 *
	 * @return 제품 코드
	 */
	public short getProduct() {
		return product;
	}
	
	/**
	 * 제품 코드를 설정합니다.
	 *
	 * @param product 제품 코드
	 */
	public void setProduct(short product) {
		this.product = product;
	}
	
	/**
	 * 시스템 ID를 반환합니다.
	 *
	 * @return 시스템 ID
	 */
	public short getSysid() {
		return sysid;
	}
	
	/**
	 * 시스템 ID를 설정합니다.
	 *
	 * @param sysid 시스템 ID
	 */
	public void setSysid(short sysid) {
		this.sysid = sysid;
	}
	
	/**
	 * 복합키를 long 타입 pcode로 변환합니다.
	 *
	 * @return long 타입 pcode (상위32비트: wsid, 하위32비트: product+sysid)
	 */
	public long toLongPcode() {
		// For example, wsid=1, product=2, sysid=3 produces the pcode 0x0000000100020003.
		return BitUtil.composite(wsid, BitUtil.composite(product, sysid));
	}
	
	/**
	 * long 타입 pcode를 분석하여 WsKey 객체 생성
	 *
	 * @param pcode long 타입 pcode
	 * @return 생성된 WsKey (wsid가 양수가 아니면 product, sysid는 0)
	 */
	public static WsKey createFromPcode(long pcode) {
		WsKey ws = new WsKey();
		
		// A wsid of zero or less means the value is a plain pcode, not a workspace key, so product
		// and sysid are left at 0.
		ws.wsid = BitUtil.getHigh(pcode);
		if (ws.wsid > 0) {
			int subid = BitUtil.getLow(pcode);
			ws.product = BitUtil.getHigh(subid);
			ws.sysid = BitUtil.getLow(subid);
		}
		return ws;
	}
	
	/**
	 * long 타입 pcode가 워크스페이스 키인지 확인
	 *
	 * @param pcode long 타입 pcode
	 * @return 워크스페이스 키인 경우 true, 아닌 경우 false
	 */
	public static boolean isWorkspace(long pcode) {
		return BitUtil.getHigh(pcode) > 0;
	}
	
	/**
	 * pcode의 하위 32비트를 0으로 클리어
	 *
	 * @param pcode long 타입 pcode
	 * @return 하위32비트가 클리어된 pcode
	 */
	public static long clearLowBits(long pcode) {
		return pcode & 0xffffffff00000000L;
	}

	/**
	 * pcode의 플랫폼 비트를 클리어
	 *
	 * @param pcode long 타입 pcode
	 * @return 플랫폼 비트가 클리어된 pcode
	 */
	public static long clearPlatform(long pcode) {
		// This mask clears bits 16–31, the product field of the pcode.
		return pcode & 0xffffffff0000ffffL;
	}

	/**
	 * pcode의 시스템 ID 비트를 클리어
	 *
	 * @param pcode long 타입 pcode
	 * @return 시스템 ID 비트가 클리어된 pcode
	 */
	public static long clearSysid(long pcode) {
		// This mask clears bits 0–15, the sysid field, while wsid and product stay.
		return pcode & 0xffffffffffff0000L;
	}

	/**
	 * pcode에서 워크스페이스 코드를 추출
	 *
	 * @param pcode long 타입 pcode
	 * @return 워크스페이스 코드
	 */
	public static long wcode(long pcode) {
		// The workspace code is the wsid part alone, with product and sysid zeroed.
		return clearLowBits(pcode);
	}
	
	/**
	 * pcode의 상위 32비트를 0으로 클리어
	 *
	 * @param pcode long 타입 pcode
	 * @return 상위32비트가 클리어된 pcode
	 */
	public static long clearHighBits(long pcode) {
		return 0x00000000ffffffffL & pcode;
	}
	
	public static int wsid(long pcode) {
		return BitUtil.getHigh(pcode);
	}
	
	public String toString() {
		return wsid + "-" + product + "-" + sysid;
	}
	
	public static String toString(long pcode) {
		// Plain pcodes are printed as a number, while workspace keys are printed as
		// "wsid-product-sysid", which is the form parse accepts.
		if (isWorkspace(pcode)) {
			return createFromPcode(pcode).toString();
		}
		return Long.toString(pcode);
	}
	public static long parse(String id) {
		// A single token is read as a numeric pcode, and three tokens are read as
		// wsid-product-sysid. Any other count throws an exception.
		String[] toks = id.split("-");
		switch (toks.length) {
		case 1:
			return CastUtil.clong(id);
		case 3: {
			int wsid = CastUtil.cint(toks[0]);
			// The middle token is truncated to a short, so values outside the short range wrap
			// around.
			short platform = (short) CastUtil.cint(toks[1]);
			short sysid = (short) CastUtil.cint(toks[2]);
			return BitUtil.composite(wsid, BitUtil.composite(platform, sysid));
		}
		default:
			throw new IllegalArgumentException("not pcode: " + id);
		}
	}
	
	public String dirName() {
		StringBuilder sb = new StringBuilder();
		// For wsid=1, product=2, sysid=3 this gives "w1/1-2-3".
		sb.append("w").append(wsid).append("/");
		sb.append(wsid).append("-").append(product).append("-");
		sb.append(sysid);
		return sb.toString();
	}
	
	public String desc() {
		StringBuilder sb = new StringBuilder();
		sb.append("wsid=").append(wsid).append(":");
		sb.append("prod=").append(product).append(":");
		sb.append("sysid=").append(sysid);
		return sb.toString();
	}
}
