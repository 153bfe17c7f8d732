package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Основной диспетчер главного потока, построенный на [HandlerDispatcher].
 */
object MainHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Диспетчер главного потока или `null`, если создать его не удалось.
     */
    val main: HandlerDispatcher? = runCatching {
        HandlerDispatcher(createHandler(Looper.getMainLooper()), false)
    }.getOrNull()


    /**
     * Создаёт [Handler] для заданного [looper].
     * На API 28+ возвращает асинхронный Handler через `Handler.createAsync`;
     * на более старых версиях использует скрытый конструктор с флагом async,
     * а при его отсутствии возвращает обычный `Handler(looper)`.
     * @param[looper] Looper, с которым будет связан создаваемый Handler.
     * @return [Handler], привязанный к Looper.
     */
    @Suppress("DEPRECATION")
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is reached through reflection, and any exception it throws is not caught
            // here.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Below API 28 the async flag goes through the three-argument constructor; only a missing
        // constructor falls back to a plain Handler, and other reflection errors propagate.
        return try {
            Handler::class.java
                .getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    java.lang.Boolean.TYPE
                )
                .newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
