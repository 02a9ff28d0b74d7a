/*
 * During a replay, this post-processes the DataResult that method_57065 returns on class_2378. A
 * successful plain value is looked up with method_47983 and replaced by the class_6883 holder that
 * lookup yields. Failures, empty results, values already of that type, and lookups yielding any
 * other holder pass through untouched.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.serialization.DataResult;
import com.moulberry.flashback.Flashback;

import net.minecraft.class_2378;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_2378.class, priority = 1100)
public interface OfficialRegistryReferenceFallbackMixin {

    // While in a replay, swaps a plain registry value for its registered reference holder.
    @ModifyReturnValue(method = "method_57065", at = @At("RETURN"),
            require = 0)
    default DataResult<?> flashbackActorReplay$restoreRegistryReference(
            DataResult<?> original
    ) {
        if (!Flashback.isInReplay()
                || original == null
                || !original.isSuccess()) {
            return original;
        }

        Object value = original.result().orElse(null);

        if (value == null
                || value instanceof class_6880.class_6883<?>) {
            return original;
        }

        // The double cast through Object is needed because the mixin interface is not statically a
        // class_2378; at runtime, this is the target instance.
        class_2378<Object> registry = (class_2378<Object>) (Object) this;
        class_6880<Object> entry = registry.method_47983(value);

        if (entry instanceof class_6880.class_6883<?> reference) {
            return original.map(ignored -> reference);
        }

        return original;
    }
}
