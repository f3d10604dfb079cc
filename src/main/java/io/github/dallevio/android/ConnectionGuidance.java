/*
 * Turns connection flags and event counters into one status card with a title, a message, a
 * suggested next action and an attention flag. from tests the conditions in a fixed order and
 * returns the first match, so earlier checks hide later ones. forReadOnly can then swap a calm
 * card for a read-only status.
 */
package io.github.dallevio.android;

/** Presents the next connection action without changing authentication or relay state. */
final class ConnectionGuidance {
    enum Action { NONE, START, OPEN_GAME, TLS_SETUP, SETTINGS, DIAGNOSTICS }

    final String title, message; final Action action; final boolean attention;
    private ConnectionGuidance(String title, String message, Action action, boolean attention) {
        this.title = title; this.message = message; this.action = action; this.attention = attention;
    }

    static ConnectionGuidance from(boolean started, boolean busy, boolean tlsReady,
                                   long startup, long game, long decoded, long major,
                                   long identity, long plainRelay, long handshake,
                                   long serverFailure, long raw, long payload, long abort) {
        if (busy) return new ConnectionGuidance("正在连接 / 断开…", "请稍候，操作完成后会自动更新。", Action.NONE, false);
        if (!started) return new ConnectionGuidance("尚未连接", "先完全退出雀魂，再点“启动本地连接”。", Action.START, false);
        // normal means some modification counter moved, and issue means any failure counter did;
        // together they turn a success card into a diagnostics card with attention.
        boolean normal = startup > 0 || game > 0 || decoded > 0; boolean issue = handshake > 0 || serverFailure > 0 || raw > 0 || payload > 0 || abort > 0;
        if (normal) return new ConnectionGuidance("本次连接已处理功能消息", issue ? "已处理部分游戏消息，也有连接或解析异常。若某项功能无效，请复制线路诊断。" :
                "已检测到游戏消息修改。回到雀魂选择角色、皮肤等外观；具体效果以游戏内显示为准。", issue ? Action.DIAGNOSTICS : Action.OPEN_GAME, issue);
        if (!tlsReady && plainRelay > 0) return new ConnectionGuidance("加密处理尚未开启", "已连接，但这条线路的加密消息正在直接转发。请先断开，安装本机证书并开启加密处理，再重新登录。", Action.TLS_SETUP, true);
        // Since issue also covers handshake and abort, read messages with any failure stop here.
        // For example, major 3 with handshake 1 gives this card, not the handshake one.
        if (major > 0 && issue) return new ConnectionGuidance("已读取消息，尚未检测到修改",
                "已读到游戏消息，但也有部分连接或解析异常。请复制线路诊断；使用 FlClash 时，请检查兼容配置与分流，或停止 FlClash 后切换独立连接作对照。", Action.DIAGNOSTICS, true);
        if (handshake > 0) return new ConnectionGuidance("检测到加密握手失败", "先确认已在手机系统中安装本机 CA 证书。仍失败时请复制诊断；客户端可能不接受证书，也可能存在连接兼容问题。", Action.TLS_SETUP, true);
        if (serverFailure > 0) return new ConnectionGuidance("游戏服务器连接未完成", "先检查手机网络，再断开重连。仍失败时请复制线路诊断。", Action.DIAGNOSTICS, true);
        if (payload > 0) return new ConnectionGuidance("游戏消息暂时无法读取", "先断开连接，再点“更新游戏适配数据”，然后重连并重新登录雀魂。", Action.DIAGNOSTICS, true);
        if (raw > 0) return new ConnectionGuidance("部分加密连接暂不支持", "这些连接正在直接转发。若登录后功能无效，请复制线路诊断，并注明线路编号。", Action.DIAGNOSTICS, true);
        if (major > 0) return new ConnectionGuidance("已读到游戏消息，尚未检测到修改", "请在“外观”中确认已开启“本地外观解锁”，保存后重连并重新登录。使用 FlClash 时，还需确认兼容配置与出口选择已生效。", Action.SETTINGS, false);
        // Only reached when major is zero, because an abort with major above zero already matched
        // the combined check.
        if (abort > 0) return new ConnectionGuidance("连接遇到问题", "先检查手机网络，再断开重连。若仍无法使用，请复制线路诊断。", Action.DIAGNOSTICS, true);
        // With every counter at zero, identity changes only the title.
        return new ConnectionGuidance(identity > 0 ? "已识别雀魂，等待游戏消息" : "连接已启动，请打开雀魂", "请重新打开雀魂并登录。若已经在大厅，请完全退出游戏后再打开。", Action.OPEN_GAME, false);
    }

    /** Replaces guidance that needs no attention with a read-only status once HUD reports arrive. */
    ConnectionGuidance forReadOnly(boolean started, boolean busy, long hudReports) {
        // Cards needing attention are returned unchanged so problems stay visible. Otherwise a
        // started, idle connection with at least one HUD report gets the read-only status.
        return started && !busy && hudReports > 0 && !attention ? new ConnectionGuidance(
                "只读连接正常", "已读取游戏消息，AI、HUD 和自动操作可使用；游戏业务消息原样转发。只读模式下外观与资源替换不生效。",
                Action.OPEN_GAME, false) : this;
    }
}
