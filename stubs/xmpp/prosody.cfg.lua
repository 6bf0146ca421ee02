-- Prosody (Debian's package) as the family chat's XMPP server for local runs and tests:
-- domain "localhost", clients on 127.0.0.1:5222 over TLS (required), in-band registration of the
-- devices' chat accounts, data and the certificate in /tmp/fenrinia-prosody.
-- Start: stubs/xmpp/start, which makes the certificate first   (.ci/run and the chat tests run it too)
run_as_root = true
data_path = "/tmp/fenrinia-prosody"
pidfile = "/tmp/fenrinia-prosody/prosody.pid"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "posix", "ping" }
modules_disabled = { "s2s", "http" }
certificates = "/tmp/fenrinia-prosody"
allow_registration = true
c2s_require_encryption = true
ssl = { key = "/tmp/fenrinia-prosody/localhost.key", certificate = "/tmp/fenrinia-prosody/localhost.crt" }
s2s_require_encryption = false
authentication = "internal_hashed"
log = { warn = "*console" }
VirtualHost "localhost"
