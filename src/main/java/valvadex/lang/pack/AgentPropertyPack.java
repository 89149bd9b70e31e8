package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * AgentPropertyPack - 에이전트 속성 팩 클래스
 * 에이전트의 다양한 속성 정보를 저장하고 관리하는 팩 클래스
 * 제어 정보와 일반 속성을 구분하여 저장
 */
public class AgentPropertyPack extends AbstractPack {

    /**
     * Control entries are kept apart from table, so size, get, keys and the string forms cover
     * only the ordinary properties.
     */
    protected StringKeyLinkedMap<String> ctr = new StringKeyLinkedMap<String>();    // 제어 정보 맵
    protected StringKeyLinkedMap<String> table = new StringKeyLinkedMap<String>();  // 속성 테이블
    
    /**
     * size - 속성 개수 반환
     * 저장된 속성의 총 개수를 반환
     * @return 속성 개수
     */
    public int size() {
        return table.size();
    }
    
    /**
     * isEmpty - 빈 팩 여부 확인
     * 팩이 비어있는지 확인
     * @return 비어있으면 true, 아니면 false
     */
    public boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * containsKey - 키 존재 여부 확인
     * 지정된 키가 팩에 존재하는지 확인
     * @param key 확인할 키
     * @return 키가 존재하면 true, 아니면 false
     */
    public boolean containsKey(String key) {
        return table.containsKey(key);
    }

    /**
     * keys - 모든 키 반환
     * 팩에 저장된 모든 키의 열거자 반환
     * @return 키 열거자
     */
    public StringEnumer keys() {
        return table.keys();

    }


    /**
     * keyArray - 키 배열 반환
     * 팩에 저장된 모든 키를 배열로 반환
     * @return 키 배열
     */
    public String[] keyArray() {
        return table.keyArray();
    }
    /**
     * get - 속성 값 조회 (문자열)
     * 지정된 키에 해당하는 문자열 값 반환
     * @param key 조회할 키
     * @return 해당 키의 문자열 값, 없으면 null
     */
    public String get(String key) {
        return table.get(key);
    }

    /**
     * getPropertyAsMapValue - 속성을 MapValue로 반환
     * 모든 속성을 MapValue 객체로 변환하여 반환
     * @return MapValue로 변환된 속성 맵
     */
    public MapValue getPropertyAsMapValue() {
        MapValue m = new MapValue();
        StringEnumer en = table.keys();

        String key = null;
        String val = null;
        while (en.hasMoreElements()) {
            key = en.nextString();
            val = table.get(key);
            m.put(key, val);
        }
        return m;
    }

    /**
     * getInt - 속성 값 조회 (정수)
     * 지정된 키에 해당하는 정수 값 반환
     * @param key 조회할 키
     * @return 해당 키의 정수 값, 없으면 0
     */
    public int getInt(String key) {
        return CastUtil.cint(get(key));
    }

    /**
     * getLong - 속성 값 조회 (장정수)
     * 지정된 키에 해당하는 장정수 값 반환
     * @param key 조회할 키
     * @return 해당 키의 장정수 값, 없으면 0
     */
    public long getLong(String key) {
        return CastUtil.clong(get(key));
    }

    /**
     * getFloat - 속성 값 조회 (실수)
     * 지정된 키에 해당하는 실수 값 반환
     * @param key 조회할 키
     * @return 해당 키의 실수 값, 없으면 0.0
     */
    public float getFloat(String key) {
        return CastUtil.cfloat(get(key));
    }


    /**
     * put - 속성 값 설정
     * 키-값 쌍을 속성 테이블에 저장
     * @param key 설정할 키
     * @param value 설정할 값
     * @return 이전 값 (없으면 null)
     */
    public String put(String key, String value) {
        return table.put(key, value);
    }

    /**
     * putAll - MapValue로부터 속성 일괄 설정
     * MapValue의 모든 속성을 현재 팩에 복사
     * @param map 복사할 MapValue 객체
     */
    public void putAll(MapValue map) {
        if (map == null)
            return;
        StringEnumer en = map.keys();
        String key;
        while (en.hasMoreElements()) {
            key = en.nextString();
            // Values are converted to strings, so typed MapValue entries lose their type once
            // stored.
            table.put(key, CastUtil.cString(map.get(key)));
        }
    }

    /**
     * putAll - 맵으로부터 속성 일괄 설정
     * 다른 StringKeyLinkedMap의 모든 속성을 현재 팩에 복사
     * @param map 복사할 맵 객체
     */
    public void putAll(StringKeyLinkedMap<String> map) {
        if(map != null) {
            // Existing keys are overwritten by the incoming map, and keys that are not in it stay.
            table.putAll(map);
        }
    }

    /**
     * remove - 속성 제거
     * 지정된 키의 속성을 테이블에서 제거
     * @param key 제거할 키
     * @return 제거된 값 (없으면 null)
     */
    public String remove(String key) {
        return table.remove(key);
    }

    /**
     * clear - 모든 속성 제거
     * 팩의 모든 속성을 제거하여 빈 상태로 만듦
     */
    public void clear() {
        table.clear();
    }

    /**
     * putCtr - 제어 정보 설정
     * 제어 정보를 별도 맵에 저장
     * @param key 제어 정보 키
     * @param value 제어 정보 값
     */
    public void putCtr(String key, String value) {
        ctr.put(key, value);
    }

    /**
     * getCtr - 제어 정보 조회
     * 지정된 키에 해당하는 제어 정보 값 반환
     * @param key 조회할 제어 정보 키
     * @return 제어 정보 값, 없으면 null
     */
    public String getCtr(String key) {
        return ctr.get(key);
    }

    /**
     * toString - 문자열 표현 반환
     * 팩의 모든 속성을 문자열로 반환 (컬러 포함)
     * @return 팩의 문자열 표현
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("AgentProperty ");
        buf.append("wskey=");
        buf.append(AnsiPrint.green(WsKey.toString(pcode)));
        buf.append(",oid=").append(AnsiPrint.green(oid));
        buf.append(",okind=").append(AnsiPrint.green(okind));
        buf.append(",onode=").append(AnsiPrint.green(onode));

        StringEnumer en = table.keys();
        String key = null;
        while (en.hasMoreElements()) {
            key = en.nextString();
            buf.append(" ").append(key).append("=").append(table.get(key));
        }
        return buf.toString();
    }

    /**
     * toPropertyString - 속성 문자열 반환
     * 모든 속성을 문자열로 반환 (StringBuilder 사용)
     * @param sb 문자열을 저장할 StringBuilder
     * @return 속성 문자열이 추가된 StringBuilder
     */
    public StringBuilder toPropertyString(StringBuilder sb) {
        StringEnumer en = table.keys();
        String key = null;
        String val = null;
        while (en.hasMoreElements()) {
            key = en.nextString();
            val = table.get(key);
            sb.append(" ").append(key).append("=").append(val);
        }
        return sb;
    }

    /**
     * getPackType - 팩 타입 반환
     * 팩의 타입을 식별하는 상수 반환
     * @return 에이전트 속성 팩 타입
     */
    @Override
    public short getPackType() {
        // This type id identifies the pack on the wire and must stay unique among pack types.
        return PackEnum.AGENT_PROPERTY;
    }

    /**
     * write - 데이터를 스트림에 쓰기
     * AgentProperty를 DataOutputX를 통해 직렬화
     * @param dout 데이터 출력을 위한 DataOutputX
     */
    public void write(DataOutputX dout) {
        // The field order here must match read: base header, one byte, ctr, and then table.
        super.write(dout);
        // This single byte is written as 0 and read back and discarded by read.
        dout.writeByte(0);
        writeTable(dout, ctr);
        writeTable(dout, table);
    }

    /**
     * writeTable - 테이블 데이터 쓰기
     * 속성 테이블의 모든 키-값 쌍을 출력
     * @param dout 데이터 출력을 위한 DataOutputX
     * @param t 출력할 테이블 객체
     */
    private void writeTable(DataOutputX dout, StringKeyLinkedMap<String> t) {
        // Each table is written as a decimal count followed by key/value text pairs in insertion
        // order.
        dout.writeDecimal(t.size());
        StringEnumer en = t.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            String val = t.get(key);
            dout.writeText(key);
            dout.writeText(val);
        }
    }

    /**
     * read - 스트림에서 데이터 읽기
     * DataInputX로부터 AgentProperty를 역직렬화
     * @param din 데이터 입력을 위한 DataInputX
     * @return 역직렬화된 팩 객체
     */
    public Pack read(DataInputX din) {
        super.read(din);
        din.readByte();
        // Reading replaces both maps entirely, so any entries put before read are dropped.
        ctr = readTable(din);
        table = readTable(din);
        return this;
    }

    /**
     * readTable - 테이블 데이터 읽기
     * 스트림에서 속성 테이블의 모든 키-값 쌍을 읽음
     * @param din 데이터 입력을 위한 DataInputX
     * @return 읽은 테이블 객체
     */
    private StringKeyLinkedMap<String> readTable(DataInputX din) {
        StringKeyLinkedMap<String> o = new StringKeyLinkedMap<String>();
        // The count is narrowed to int, and a count of 0 or less yields an empty map.
        int sz = (int) din.readDecimal();
        for (int i = 0; i < sz; i++) {
            String k = din.readText();
            String v = din.readText();
            o.put(k, v);
        }
        return o;
    }

    /**
     * hashCode - 해시코드 계산
     * 객체의 시스템 해시코드를 반환
     * @return 시스템 해시코드
     */
    @Override
    public int hashCode() {
        // Identity hashing matches equals, so two packs with the same properties are still
        // different keys in a hash collection.
        return System.identityHashCode(this);
    }

    /**
     * equals - 객체 동등성 비교
     * 두 객체가 같은 인스턴스인지 확인
     * @param obj 비교할 객체
     * @return 같은 인스턴스이면 true, 아니면 false
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * setMapValue - MapValue로부터 속성 설정
     * MapValue의 모든 속성을 현재 팩에 복사
     * @param mapValue 복사할 MapValue 객체
     * @return 현재 팩 객체
     */
    public AgentPropertyPack setMapValue(MapValue mapValue) {
        if (mapValue == null) {
            return this;
        }
        putAll(mapValue);
        return this;
    }

    /**
     * toFormatString - 포맷된 문자열 반환
     * 팩 정보를 포맷된 형태로 반환
     * @return 포맷된 문자열
     */
    @Override
    public String toFormatString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toFormatString());
        StringEnumer en = table.keys();
        String key = null;
        while (en.hasMoreElements()) {
            key = en.nextString();
            buf.append("\t").append(key).append("=").append(table.get(key)).append("\n");
        }
        return buf.toString();
    }
}
