/*
 * Looks up the cast-start animation that Iron's Spellbooks registers for a spell id and returns
 * its player animation identifier. It returns null when the spell is unknown, is the registry's
 * none spell, has no start animation, or has a holder marked pass.
 */
package net.lorvifen.cnpcirons.client;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

import net.minecraft.resources.Identifier;

/**
 * 주문 시작 애니메이션 조회기입니다.
 * 등록/로딩/재생을 소유하지 않고 Iron's 등록값을 읽기만 합니다.
 */
public final class NpcIronsAnimationResolver {
    private NpcIronsAnimationResolver() {}

    public static Identifier startAnimation(String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        if (spell == null || spell == SpellRegistry.none()) {
            return null;
        }
        AnimationHolder animation = spell.getCastStartAnimation();
        if (animation == null || animation.isPass) {
            return null;
        }
        return animation.getForPlayer().orElse(null);
    }
}
