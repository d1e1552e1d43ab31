-- Config of the chat server (Debian's prosody) for runs and tests; stubs/prosody/start.sh fills in @OUT@.
pidfile = "@OUT@/prosody/prosody.pid"
data_path = "@OUT@/prosody/data"
log = { info = "@OUT@/prosody/prosody.log" }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "blocklist", "posix" }
modules_disabled = { "s2s" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = true
authentication = "internal_hashed"
certificates = "@OUT@"
ssl = { certificate = "@OUT@/cert.pem", key = "@OUT@/key.pem" }

VirtualHost "chat-server.example"
