/*
 * Carries the raw text of four configuration documents to clients as length-limited UTF strings in
 * a fixed order: levels, pools, set, then spin. fromServerConfig builds the payload from each
 * config class's currently configured raw text.
 */
package com.calbedor.network;

import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-side config documents synchronized to clients. */
public record TrsConfigSyncPayload(
        String tidalLevelsJson,
        String tidalPoolsJson,
        String trsSetJson,
        String tidalSpinJson) implements CustomPacketPayload {

    public static final Type<TrsConfigSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "config_sync"));

    /** Maximum length of each configuration document. */
    private static final int MAX_CONFIG_LENGTH = 1_048_576;

    public static final StreamCodec<RegistryFriendlyByteBuf, TrsConfigSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, TrsConfigSyncPayload payload) {
                    // writeUtf throws when a document is longer than MAX_CONFIG_LENGTH characters,
                    // so an oversized config fails on the sending side rather than on the
                    // receiver.
                    buf.writeUtf(payload.tidalLevelsJson(), MAX_CONFIG_LENGTH);
                    buf.writeUtf(payload.tidalPoolsJson(), MAX_CONFIG_LENGTH);
                    buf.writeUtf(payload.trsSetJson(), MAX_CONFIG_LENGTH);
                    buf.writeUtf(payload.tidalSpinJson(), MAX_CONFIG_LENGTH);
                }

                @Override
                public TrsConfigSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // The decoder has to pass the same limit. The default readUtf limit of 32767
                    // would reject any document larger than that even though the encoder allows
                    // it.
                    return new TrsConfigSyncPayload(
                            buf.readUtf(MAX_CONFIG_LENGTH),
                            buf.readUtf(MAX_CONFIG_LENGTH),
                            buf.readUtf(MAX_CONFIG_LENGTH),
                            buf.readUtf(MAX_CONFIG_LENGTH));
                }
            };

    /**
     * Snapshots the text each config class currently holds, so changes made after this call are
     * not included in the payload.
     */
    public static TrsConfigSyncPayload fromServerConfig() {
        return new TrsConfigSyncPayload(
                TidalLevelsConfig.getConfiguredRawText(),
                TidalPoolsConfig.getConfiguredRawText(),
                TrsSetConfig.getConfiguredRawText(),
                TidalSpinConfig.getConfiguredRawText());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
