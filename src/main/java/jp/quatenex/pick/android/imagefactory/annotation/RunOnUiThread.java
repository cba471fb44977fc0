package jp.quatenex.pick.android.imagefactory.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 지정된 메서드나 필드가 Thread Safe하지 않음을 표기함.
 * 즉 UI Thread에서 작업되거나 동기되어야 함.
 */
@Target({ElementType.METHOD, ElementType.FIELD })
public @interface RunOnUiThread {
}
