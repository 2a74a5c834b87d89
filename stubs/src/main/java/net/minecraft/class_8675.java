// Stand-in for the current Minecraft's net.minecraft.class_8675 (intermediary name): what a new play connection starts from (plain data).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

public record class_8675(class_11653 value, GameProfile localGameProfile, class_7975 worldSession, class_5455.class_6890 receivedRegistries,
                         Object enabledFeatures, String serverBrand, Object serverInfo, class_437 postDisconnectScreen,
                         Map<?, ?> serverCookies, Object chatState, Map<?, ?> customReportDetails, class_9782 serverLinks,
                         Map<?, ?> seenPlayers, boolean seenInsecureChatWarning) { }
