package app.elnelin.retreatalarm.data

/** 수업/예약 (반복 요일 포함) */
data class AlarmItem(
    val id: Long,
    val label: String,
    val hour: Int,
    val minute: Int,
    /** 요일별 울림 여부. true = 울림 */
    val days: List<Boolean>,
    val enabled: Boolean,
    val snoozeMin: Int = 5,
    /** 선택한 미디어 파일/폴더의 로컬 URI (비면 미지정) */
    val mediaUri: String = "",
    /** 표시용 이름 */
    val mediaName: String = "",
    /** 스트리밍 모드에서 재생할 웹 URL */
    val mediaUrl: String = "",
    /** 영상 모드 여부 */
    val isVideo: Boolean = false,
    /** 재생 시간: 0=미디어 전체, >0=초 수 */
    val durationSec: Int = 0,
    /** 전체재생 여부 (true=처음~끝). false면 startSec~endSec 구간재생 */
    val useFull: Boolean = true,
    /** 구간 시작/끝 (초) — useFull=false 일 때만 사용 */
    val startSec: Int = 0,
    val endSec: Int = 0,
    /** 볼륨 0~100 */
    val volume: Int = 80,
    /** 페이드인 초 (0=즉시) */
    val fadeSec: Int = 0,
    /** 시작일 문자열 — 이 날부터 유효 */
    val startDate: String = "",
    /** 진동 사용 여부 */
    val vibrate: Boolean = false,
    /** 플래시(손전등) 깜빡임 */
    val flashlight: Boolean = false,
    /** 소리 끄기 */
    val audioOff: Boolean = false,
    /** 스누즈 사용 */
    val snooze: Boolean = false,
    /** 반복 알람 */
    val repeat: Boolean = false,
    /** 작업(송출) 종류, 기본값 "media" */
    val kind: String = "media",
    /** 호핑(kind="link") 시의 이동 URL */
    val linkUrl: String = "",
    /** 이미지 모드의 이미지 표시 시간(초) */
    val displaySec: Int = 30,
    /** 추가 URI + 표시용 이름 */
    val extraUri: String = "",
    val extraName: String = ""
) {
    /**
     * Zero-pads both fields to two digits, e.g. hour 7, minute 5 gives "07:05". Ranges are not
     * checked here.
     */
    val timeText: String get() = "%02d:%02d".format(hour, minute)
    /**
     * Only the local URI counts, so an item with just a streaming mediaUrl or a mediaName reports
     * false. A URI of spaces also counts as no media.
     */
    val hasMedia: Boolean get() = mediaUri.isNotBlank()
}
