/*
 * Builds a scrolling license page in code: a title, a back button that finishes the activity, and
 * a selectable text body. The body holds a fixed notice followed by each license file bundled
 * under the licenses asset folder, in the listed order. All of it is read synchronously in
 * onCreate.
 */
package io.github.dallevio.android;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LicensesActivity extends ThemeActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView page = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels for the inner padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        page.addView(root);
        setContentView(page);
        // The ScrollView itself is padded by the status and navigation bar insets, so text does
        // not sit under them, while the root keeps its own 24 dp padding.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        TextView title = new TextView(this);
        title.setText("开源许可");
        title.setTextSize(24);
        root.addView(title);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(view -> finish());
        root.addView(back);

        TextView body = new TextView(this);
        body.setTextSize(13);
        body.setTextIsSelectable(true);
        root.addView(body);
        StringBuilder text = new StringBuilder();
        text.append("雀魂 ULTRA 是修改版本，修改日期：2026-10-22。\n")
                .append("本软件不提供任何担保。此版本依 GPL-3.0 分发，接收者保有该许可证授予的复制、修改和再分发权利。")
                .append("分发方应同时提供本版本完整对应源码。\n\n");
        String[] files = {"THIRD_PARTY_NOTICES.txt", "DalleVio-GPL-3.0.txt",
                "hev-socks5-tunnel-MIT.txt", "Apache-2.0.txt", "AI-NOTICES.txt", "mahgen-MIT.txt"};
        // Each asset is read fully into memory in 4 KB chunks and decoded as UTF-8 only after all
        // its bytes are collected. This keeps a multi-byte character that is split across two
        // chunks intact.
        for (String file : files) {
            try (InputStream input = getAssets().open("licenses/" + file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
                text.append(file).append("\n\n")
                        .append(new String(output.toByteArray(), StandardCharsets.UTF_8))
                        .append("\n\n");
            } catch (IOException readError) {
                // A missing or unreadable asset adds a one-line note naming it, and the remaining
                // files are still shown.
                text.append("许可文件读取失败：").append(file).append('\n');
            }
        }
        body.setText(text);
    }
}
