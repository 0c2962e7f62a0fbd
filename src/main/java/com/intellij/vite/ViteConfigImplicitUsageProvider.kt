package com.intellij.vite

import com.intellij.lang.javascript.inspections.JSConfigImplicitUsageProvider

/**
 * Lists the Vite and Vitest configuration file names for implicit usage detection.
 *
 * An example `vite.config.ts` file is presented below.
 * ```ts
 * import sveltePreprocess from 'svelte-preprocess';
 * import pluginRewriteAll from 'vite-plugin-rewrite-all';
 *
 * // https://vitejs.dev/config/
 * export default {
 *   plugins: [pluginRewriteAll()],
 *   preprocess: sveltePreprocess(),
 * };
 * ```
 */
class ViteConfigImplicitUsageProvider : JSConfigImplicitUsageProvider() {
  /**
   * Entries carry no extension, so every script variant such as "vite.config.ts" or
   * "vitest.config.mjs" is covered by one name.
   */
  override val configNames: Set<String> = setOf("vitest.config", "vite.config")
}
