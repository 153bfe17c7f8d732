/*
 * Produces the EC parameter spec for the named curve secp256r1 through the platform's
 * AlgorithmParameters. Each call builds a fresh spec; nothing is cached.
 */
package app.relay;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import kotlin.jvm.functions.Function0;

public final class P256Parameters implements Function0<ECParameterSpec> {
    @Override
    public final ECParameterSpec invoke() {
        try {
            // Throws if no installed provider supports EC; the rethrow below passes that exception
            // on as is.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            // Converts the initialized named-curve parameters into the explicit spec form that key
            // factories and specs take.
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
