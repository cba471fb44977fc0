package jp.quatenex.pick.android.imagefactory.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * ImageLoader, ImageFactory의 사용자 Listener 및 관련 객체에서만 사용
 * RunOnUiThread 지정된 메서드가 ui thread에서 호출됨과 동일한 의미
 */
@Target(ElementType.METHOD)
public @interface CallbackOnUiThread {
}
