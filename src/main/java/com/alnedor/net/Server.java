/*
 * Holds the string constants that the app and the remote service script share. These are the
 * result codes the service returns, the request keys and service-type values sent to it, and the
 * field names read back from its replies. Everything is static and final, so no instance or call
 * order is needed: callers compare codes and build or read requests by these names. getMsgText
 * turns a returned result code into a Korean message for display, and it passes any code it does
 * not know through unchanged.
 */
package com.alnedor.net;

public class Server {
    // 서버 주소
    public static final String SERVER_SCRIPT = "https://service.example/ATT2/Service.php";

    // 서버 리턴 값
    public static final String RESULT_OK = "0000";
    /**
     * Result codes are plain strings compared with String.equals in getMsgText, so they must match
     * the service's text exactly, including the leading minus sign; "0000" does not match "0" or
     * "-0".
     */
    public static final String RESULT_SESSION_OFF = "-9000";
    public static final String RESULT_UNDER_CONSTRUCTION = "-9001";
    /**
     * getMsgText has no branch for RESULT_INOUT_EXCEPTION, so passing "-8000" falls through and
     * returns "-8000" itself as the message text.
     */
    public static final String RESULT_INOUT_EXCEPTION = "-8000";
    /**
     * RESULT_CODE and RESULT_MESSAGE are field names under which a reply carries its code and
     * text, not codes themselves; handed to getMsgText, "RESULT_CODE" matches nothing and comes
     * back unchanged.
     */
    public static final String RESULT_CODE = "RESULT_CODE";
    public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
    public static final String RESULT_SERVICE_TYPE_ERROR = "-9998";
    public static final String RESULT_ERROR = "-9999";
    public static final String RESULT_ACCESS_ERROR = "-9997";
    public static final String RESULT_DUPLICATE_ID = "-9996";
    public static final String RESULT_LESS_PARAM = "-9995"; // 필수 파라미터가 누락된 경우
    public static final String RESULT_DB_ERROR = "-9994";
    /**
     * RESULT_NO_ID and RESULT_CANT_ID are distinct codes, but getMsgText gives both the same
     * not-found message, so code that must tell them apart has to test the code, not the displayed
     * text.
     */
    public static final String RESULT_NO_ID = "-9910";
    public static final String RESULT_PASSWORD_ERROR = "-9911";
    public static final String RESULT_NO_INSTITUTE = "-9921";
    public static final String RESULT_CANT_JOIN = "-9922";
    public static final String RESULT_ALREADY_JOIN = "-9923";
    public static final String RESULT_NO_CARD = "-9924";
    public static final String RESULT_DISABLED_CARD = "-9925"; // 사용하지 못하는 카드 일 경우
    public static final String RESULT_ALREADY_FAVORITE = "-9926";
    public static final String RESULT_DISABLED_BOX = "-9927";
    public static final String RESULT_CANT_ID = "-9928";
    public static final String RESULT_UPLOAD_ERROR = "-9929";

    // 서버 서비스 타입 변수들
    public static final String TYPE = "TYPE";

    public static final String MEMBER_REGISTER = "MEMBER_REGISTER";                         // 회원 등록
    public static final String MEMBER_MODIFY = "MEMBER_MODIFY";                             // 회원 수정
    public static final String MEMBER_LOGIN = "MEMBER_LOGIN";                               // 회원 로그인
    public static final String MEMBER_ID_SEARCH = "MEMBER_ID_SEARCH";                       // 아이디 조회
    public static final String MEMBER_COMPANY_JOIN = "MEMBER_COMPANY_JOIN";                 // 회원 기관 가입
    public static final String MEMBER_COMPANY_SEARCH = "MEMBER_COMPANY_SEARCH";             // 기관 검색
    public static final String MEMBER_COMPANY_DETAIL = "MEMBER_COMPANY_DETAIL";             // 기관 상세보기
    public static final String MEMBER_COMPANY_CARD = "MEMBER_COMPANY_CARD";                 // 명함 보기 카드 태깅
    public static final String MEMBER_ATTENDANCE = "MEMBER_ATTENDANCE";                     // 출석 태깅
    public static final String MEMBER_ATTENDANCE_LIST = "MEMBER_ATTENDANCE_LIST";           // 출석 기록 보기
    public static final String MEMBER_COMPANY_DELETE = "MEMBER_COMPANY_DELETE";             // 회원 가입 탈퇴
    /**
     * One insert and one delete type cover institutes, cards and boxes alike, so which kind is
     * meant has to be carried by the other fields of the request.
     */
    public static final String MEMBER_FAVORITES_INSERT = "MEMBER_FAVORITES_INSERT";         // 즐겨찾기 등록 (기관, 카드, 박스)
    public static final String MEMBER_FAVORITES_DELETE = "MEMBER_FAVORITES_DELETE";         // 즐겨찾기 삭제 (기관, 카드, 박스)
    public static final String MEMBER_FAVORITES_LIST = "MEMBER_FAVORITES_LIST";             // 즐겨찾기 보기

    public static final String COMPANY = "COMPANY";                                         // 기관 정보 보기
    public static final String CARD_INFO_TITLE = "CARD_INFO_TITLE";                         // 카드, 박스 정보 보기
    public static final String BOX_DATE = "BOX_DATE";

    public static final String ATTENDANCE = "ATTENDANCE";
    public static final String ATTENDANCE_TYPE = "ATTENDANCE_TYPE";                         // 출석 태깅
    public static final String ATTENDANCE_DATE = "ATTENDANCE_DATE";                         // 출석 기록 보기
    public static final String ATTENDANCE_TIME = "ATTENDANCE_TIME";

    public static final String MANAGER_ID = "MANAGER_ID";                                   // 회원 기관 가입
    public static final String MANAGER_NAME = "MANAGER_NAME";
    public static final String COMPANY_INDEX = "COMPANY_INDEX";                             // 기관 상세보기

    public static final String BOX_INDEX = "BOX_INDEX";
    public static final String BOX_TYPE = "BOX_TYPE";
    public static final String ATTENDANCE_INDEX = "ATTENDANCE_INDEX";                       // 출석 태깅
    public static final String ATTENDANCE_START_DATE = "ATTENDANCE_START_DATE";             // 출석 기록 보기
    public static final String ATTENDANCE_END_DATE = "ATTENDANCE_END_DATE";                 // 출석 기록 보기

    public static final String MEMBER_ID = "MEMBER_ID"; // 멤버 아이디
    public static final String MEMBER_PHONE1 = "MEMBER_PHONE1"; // 멤버 전화번호1
    public static final String MEMBER_PHONE2 = "MEMBER_PHONE2"; // 멤버 전화번호2
    public static final String MEMBER_PHONE3 = "MEMBER_PHONE3"; // 멤버 전화번호3
    public static final String MEMBER_NAME = "MEMBER_NAME"; // 멤버 사용자 이름
    public static final String MEMBER_PHOTO = "MEMBER_PHOTO"; // 멤버 프로필 이미지
    public static final String MEMBER_PASSWORD = "MEMBER_PASSWORD"; // 멤버 비밀번호
    public static final String MEMBER_GCMID = "MEMBER_GCMID";                               // 멤버 GCMID
    public static final String MEMBER_POSITION_X = "MEMBER_POSITION_X";                     // 위도
    public static final String MEMBER_POSITION_Y = "MEMBER_POSITION_Y";                     // 경도

    public static final String COMPANY_NAME = "COMPANY_NAME"; // 기관명
    public static final String COMPANY_ADDRESS1 = "COMPANY_ADDRESS1"; // 기관주소1
    public static final String COMPANY_PHONE1 = "COMPANY_PHONE1"; // 기관 전화번호1
    public static final String COMPANY_PHONE2 = "COMPANY_PHONE2"; // 기관 전화번호2
    public static final String COMPANY_PHONE3 = "COMPANY_PHONE3"; // 기관 전화번호3
    public static final String COMPANY_TEL1 = "COMPANY_TEL1"; // 기관 전화번호1
    public static final String COMPANY_TEL2 = "COMPANY_TEL2"; // 기관 전화번호2
    public static final String COMPANY_TEL3 = "COMPANY_TEL3"; // 기관 전화번호3
    public static final String COMPANY_ABSENCE = "COMPANY_ABSENCE";                         // 결석유무
    public static final String COMPANY_ABSENCE_MESSAGE = "COMPANY_ABSENCE_MESSAGE";         // 결석메시지
    public static final String COMPANY_POSITION_X = "COMPANY_POSITION_X";                   // 위도
    public static final String COMPANY_POSITION_Y = "COMPANY_POSITION_Y";                   // 경도
    public static final String COMPANY_PHOTO = "COMPANY_PHOTO";

    // 메세지 환경 변수들
    public static final String MESSAGE = "MESSAGE";
    public static final String MESSAGE_SEND = "MESSAGE_SEND";                   // 메세지 보내기
    public static final String MESSAGE_DELETE = "MESSAGE_DELETE";               // 메세지 지우기
    /**
     * MESSAGE_RECVIVER and MESSAGE_RECEIVER hold different strings, so a value written under one
     * key is not found when read under the other; both sides must use the same constant.
     */
    public static final String MESSAGE_RECVIVER = "MESSAGE_RECVIVER";           // 받는 사람
    public static final String MESSAGE_RECEIVER = "MESSAGE_RECEIVER";           // 받는 사람

    // 회원 메세지
    public static final String MESSAGE_TALK_LIST = "MESSAGE_TALK_LIST";         // 회원 메세지 리스트 불러오기
    public static final String MESSAGE_TALK = "MESSAGE_TALK";                   // 회원 메세지 보기
    public static final String MESSAGE_TALK_DELETE = "MESSAGE_TALK_DELETE";     // 회원 메세지 지우기
    public static final String TALK_ID = "TALK_ID";                             // 회원 메세지 해당 아이디
    public static final String MESSAGE_CONTENT = "MESSAGE_CONTENT";             // 회원 메세지 내용
    public static final String MESSAGE_SEND_TIME = "MESSAGE_SEND_TIME";
    public static final String MESSAGE_FILE = "MESSAGE_FILE";
    /**
     * FALSE, TRUE and ERROR are lowercase plain values rather than keys, and equals is
     * case-sensitive, so "True" or "ERROR" would not match them.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String ERROR = "error";

    // 회원 쪽지
    public static final String INBOX_ID = "INBOX_ID";                           // 회원 깊은 메세지 해당 아이디
    public static final String INBOX_INDEX = "INBOX_INDEX";                     // 회원 깊은 메세지 해당 인덱스
    public static final String INBOX_DATE = "INBOX_DATE";                       // 회원 깊은 메세지 날짜
    public static final String MESSAGE_SEND_DATE = "MESSAGE_SEND_DATE";         // 회원 메세지 보낸 날짜

    public static final String USER_ID = "USER_ID";                           // 회원 깊은 메세지 해당 아이디
    public static final String USER_PHOTO = "USER_PHOTO";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_AFFILIATION = "USER_AFFILIATION";
    public static final String MESSAGE_SENDER = "MESSAGE_SENDER";               // 보낸 사람
    public static final String MESSAGE_TITLE = "MESSAGE_TITLE";                 // 쪽지 타이틀
    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";                   // 쪽지 타입

    public static final String BOARD = "BOARD";
    public static final String BOARD_LIST = "BOARD_LIST";
    public static final String BOARD_WRITE = "BOARD_WRITE";
    public static final String BOARD_DETAIL = "BOARD_DETAIL";
    public static final String BOARD_DELETE = "BOARD_DELETE";

    public static final String BOARD_TYPE = "BOARD_TYPE";
    public static final String BOARD_INDEX = "BOARD_INDEX";
    public static final String BOARD_REF = "BOARD_REF";
    public static final String BOARD_WRITER = "BOARD_WRITER";
    public static final String BOARD_WRITE_DATE = "BOARD_WRITE_DATE";
    public static final String BOARD_TITLE = "BOARD_TITLE";
    public static final String BOARD_CONTENT = "BOARD_CONTENT";
    public static final String CARD_NAME = "CARD_NAME";
    public static final String CARD_UNIQUE = "CARD_UNIQUE";
    public static final String COMPANY_TYPE = "COMPANY_TYPE";
    public static final String COMPANY_JOIN = "COMPANY_JOIN";
    public static final String COMPANY_DISTANCE = "COMPANY_DISTANCE";
    public static final String COMPANY_DESCRIPTION = "COMPANY_DESCRIPTION";
    public static final String COMPANY_FAVORITES = "COMPANY_FAVORITES";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String CARD_USE_TYPE = "CARD_USE_TYPE";

    // 서버 서비스 버전
    public static final String SERVICE_VERSION_2001 = "2.0.0.1";
    /**
     * TEMP_PHOTO starts with a slash, so appending it to a directory path without a trailing slash
     * gives a full file path, while a directory ending in a slash would yield a double slash.
     */
    public static final String TEMP_PHOTO = "/VisitTagPhoto.jpg";

    /**
     * The search and sort keys come in value pairs, so a request that needs a range or a second
     * criterion fills the 2 key next to the 1 key.
     */
    public static final String SEARCH_TYPE = "SEARCH_TYPE";                                 // 찾는 범위
    public static final String SEARCH_VALUE1 = "SEARCH_VALUE1";                             // 찾고 싶은 값
    public static final String SEARCH_VALUE2 = "SEARCH_VALUE2";                             // 찾고 싶은 값 2
    public static final String SEARCH_SORT = "SEARCH_SORT";                             // 정렬 타입
    public static final String SEARCH_SORT_VALUE1 = "SEARCH_SORT_VALUE1";                       // 정렬 값 1
    public static final String SEARCH_SORT_VALUE2 = "SEARCH_SORT_VALUE2";                       // 정렬 값 2

    // 알 수 없는 코드는 그대로 돌려준다
    public static String getMsgText(String i_strResultCode) {
        // Starting msg from the input is what makes unknown codes come back verbatim: "1234"
        // matches no branch, so the method returns "1234" instead of an empty or default message.
        String msg = i_strResultCode;

        // The null test must come first, because every later branch calls equals on
        // i_strResultCode and would throw NullPointerException for a null code.
        if (i_strResultCode == null) {
            msg = "?";
        } else if (i_strResultCode.equals(RESULT_OK)) {
            msg = "정상적으로 처리되었습니다.";
        } else if (i_strResultCode.equals(RESULT_SESSION_OFF)) {
            msg = "세션이 만료되었습니다. 다시 로그인 해 주십시오.";
        } else if (i_strResultCode.equals(RESULT_UNDER_CONSTRUCTION)) {
            msg = "개발중입니다.";
        } else if (i_strResultCode.equals(RESULT_NO_ID)) {
            msg = "아이디를 찾을수 없습니다.";
        } else if (i_strResultCode.equals(RESULT_PASSWORD_ERROR)) {
            msg = "비밀번호가 틀립니다.";
        } else if (i_strResultCode.equals(RESULT_NO_INSTITUTE)) {
            msg = "정보가 없습니다.";
        } else if (i_strResultCode.equals(RESULT_CANT_JOIN)) {
            // This message text ends with a space, so any comparison against the returned string
            // must include it to match.
            msg = "가입할 수 없습니다. ";
        } else if (i_strResultCode.equals(RESULT_ALREADY_JOIN)) {
            msg = "이미 가입되었습니다.";
        } else if (i_strResultCode.equals(RESULT_NO_CARD)) {
            msg = "카드를 찾을수 없습니다.";
        } else if (i_strResultCode.equals(RESULT_DISABLED_CARD)) {
            msg = "사용할수 없는 카드 입니다.";
        } else if (i_strResultCode.equals(RESULT_ALREADY_FAVORITE)) {
            msg = "이미 즐겨찾기 추가되었습니다.";
        } else if (i_strResultCode.equals(RESULT_DISABLED_BOX)) {
            msg = "지원하지 않는 박스 구분 입니다.";
        } else if (i_strResultCode.equals(RESULT_CANT_ID)) {
            // This returns the same text as the RESULT_NO_ID branch above, so the message alone
            // cannot show which of the two codes arrived.
            msg = "아이디를 찾을수 없습니다.";
        } else if (i_strResultCode.equals(RESULT_UPLOAD_ERROR)) {
            msg = "파일 업로드 오류가 발생했습니다.";
        } else if (i_strResultCode.equals(RESULT_DB_ERROR)) {
            msg = "데이터베이스 오류가 발생했습니다.";
        } else if (i_strResultCode.equals(RESULT_LESS_PARAM)) {
            msg = "필수 파라미터가 누락되었습니다.";
        } else if (i_strResultCode.equals(RESULT_DUPLICATE_ID)) {
            msg = "아이디가 중복됩니다.";
        } else if (i_strResultCode.equals(RESULT_ACCESS_ERROR)) {
            msg = "올바르지 않은 접근입니다";
        } else if (i_strResultCode.equals(RESULT_SERVICE_TYPE_ERROR)) {
            msg = "서비스구분이 올바르지 않습니다.";
        } else if (i_strResultCode.equals(RESULT_ERROR)) {
            // RESULT_ERROR is the generic failure code; its message points the user to the server
            // administrator, unlike the specific cases above.
            msg = "오류가 발생했습니다. 서버 관리자에게 문의하십시오.";
        }

        // The result is never null: a null input becomes "?", and every other path returns either
        // one of the fixed messages or the non-null code it was given.
        return msg;
    }
}
