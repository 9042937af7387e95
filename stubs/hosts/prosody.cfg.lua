-- Stand-in XMPP server for the app: Debian's prosody on loopback only (stubs/hosts/start writes this file into
-- its run folder with @DIR@ replaced). Plain TCP 127.0.0.1:5222, no TLS, password login, no offline storage.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
certificates = "@DIR@/certs"
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s"; "s2s_auth_certs"; "offline" }
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "127.0.0.1"
