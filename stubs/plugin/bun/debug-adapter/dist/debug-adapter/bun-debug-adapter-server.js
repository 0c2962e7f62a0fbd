// Stand-in for the Bun debug adapter server the plug-in bundles, which cannot be had here.
// It speaks no Debug Adapter Protocol and has no debugger: started, it says so and exits non-zero.
console.error("bun-debug-adapter-server.js: a stand-in with no debugger");
process.exit(1);
