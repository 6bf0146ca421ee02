-- Prosody (Debian's package) as the family chat's XMPP server for local runs and tests:
-- domain "localhost", clients on 127.0.0.1:5222 without TLS, in-band registration of the
-- devices' chat accounts, data in /tmp/fenrinia-prosody.
-- Start: prosody --config stubs/xmpp/prosody.cfg.lua   (.ci/run and the chat tests start it too)
run_as_root = true
data_path = "/tmp/fenrinia-prosody"
pidfile = "/tmp/fenrinia-prosody/prosody.pid"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "posix", "ping" }
modules_disabled = { "s2s", "tls", "http" }
certificates = "/tmp/fenrinia-prosody"
allow_registration = true
c2s_require_encryption = false
s2s_require_encryption = false
authentication = "internal_hashed"
log = { warn = "*console" }
VirtualHost "localhost"
